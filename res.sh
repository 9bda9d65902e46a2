set -e
T=target; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
mkdir -p $T/test-classes $T/tmpc; for f in $T/aars-test/*.aar; do n=$(basename $f); [ -f $T/aars/$n ] && continue; unzip -qo $f classes.jar -d $T/tmpc; (cd $T/test-classes && unzip -qo ../tmpc/classes.jar); done
for f in $T/aars/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -qo ../../aars/$n.aar); [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && unzip -qo ../aar/$n/classes.jar); done
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' $T/aar/*/res/values/values.xml 2>/dev/null || true
PKGS=$(for m in $T/aar/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' $m | cut -d'"' -f2; done | sort -u | paste -sd:):com.zallezo.catTCPLinker
aapt package -f -m --auto-add-overlay --extra-packages $PKGS -M src/main/AndroidManifest.xml -S src/main/res $(for d in $T/aar/*/; do [ -d $d/res ] && echo -n " -S $d/res"; done) -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
R=$T/generated-sources/r/androidx/core/R.java
sed -i -E 's#public static final int ColorStateListItem_lStar = ([0-9]+);#&\n        public static final int ColorStateListItem_android_lStar = \1;#' $R
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zallezo.appvpos
P
