/*
 * Base for resolvers: replies on the request's channel and copies the payment app's result into a
 * response bean by matching field names through reflection.
 */
package com.pax.ecradapter.ecrsdk.resolver.base;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.unifiedsdk.message.BaseResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class BaseResolver implements Resolver {

    /**
     * 在同一通道上回复响应
     */
    protected void onSuccess(int code, String message, String data, String dataType, Channel channel) {
        channel.writeECRMsg(code, message, data, dataType);
    }

    /**
     * 把支付应用的返回结果按同名字段复制到回复给 ECR 的响应
     */
    protected void transferBaseResponse(BaseResponse from, Object to) {
        // Walks the target class and its superclasses, stopping before Object; a field with no
        // same-named source keeps its value.
        for (Class<?> c = to.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field target : c.getDeclaredFields()) {
                if (Modifier.isStatic(target.getModifiers())) continue;
                Field source = findField(from.getClass(), target.getName());
                // Types must be assignable: an int source never fills a long target, but an
                // Integer source fills an Object target.
                if (source == null || !target.getType().isAssignableFrom(source.getType())) continue;
                try {
                    // Needed because the response model fields are private.
                    source.setAccessible(true);
                    target.setAccessible(true);
                    target.set(to, source.get(from));
                } catch (IllegalAccessException e) {
                    // A failed copy is logged and the other fields are still copied.
                    LogUtil.e(e);
                }
            }
        }
    }

    private static Field findField(Class<?> c, String name) {
        // Searches from the subclass upward, so a field that hides a superclass field wins; a
        // static match is skipped and the search goes on.
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) return f;
            } catch (NoSuchFieldException ignore) {
            }
        }
        return null;
    }
}
