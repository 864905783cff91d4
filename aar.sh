set -e;S=;P=;mkdir -p target/aar target/r
for a;do d=target/aar/${a##*/};unzip -qo $a -d $d;unzip -qo $d/classes.jar -d target/classes
[ ! -d $d/res ]||S="$S -S $d/res";[ ! -s $d/R.txt ]||P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml);done
sed -i 's/<id name=/<item type="id" name=/' target/aar/*/res/values*/*.xml
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_ --extra-packages ${P#:}
