// Stand-in for the PAX DAL (device abstraction layer, vendor library, not available): only what the ECR channels call.
package com.pax.dal.exceptions;

public class CommException extends Exception {
}
