#!/bin/bash
# Usage, from the project root: mvn -B -q generate-sources && mvn -B -q dependency:build-classpath -Dmdep.outputFile=/tmp/cp.txt && bash tools/find-excludes.sh
# Compiles src/main/java + stubs/ (Kotlin first, then Java) outside Maven, leaving out every file that
# fails, until the rest compiles; then writes that list into pom.xml's <build.excludes>.
R=~/.m2/repository; MAIN=$(pwd)
KC=$R/org/jetbrains/kotlin/kotlin-compiler/2.1.21/kotlin-compiler-2.1.21.jar:$R/org/jetbrains/kotlin/kotlin-stdlib/2.1.21/kotlin-stdlib-2.1.21.jar:$R/org/jetbrains/kotlin/kotlin-script-runtime/2.1.21/kotlin-script-runtime-2.1.21.jar:$R/org/jetbrains/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$R/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar:$R/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$R/org/jetbrains/annotations/13.0/annotations-13.0.jar
PLUG=$R/org/jetbrains/kotlin/kotlin-serialization-compiler-plugin/2.1.21/kotlin-serialization-compiler-plugin-2.1.21.jar
W=$MAIN/target/iterw
CP=$(cat /tmp/cp.txt):$(ls $MAIN/target/aars/*/classes.jar $MAIN/target/aars/*/libs/*.jar 2>/dev/null | paste -sd:)
EXC=$MAIN/target/excluded.txt; : > $EXC
for round in $(seq 1 40); do
  rm -rf $W; mkdir -p $W/src $W/out
  cp -r $MAIN/src/main/java/. $W/src/; [ -d $MAIN/stubs ] && cp -r $MAIN/stubs/. $W/src/
  while read f; do [ -n "$f" ] && rm -f "$W/src/$f"; done < $EXC
  cp -r $MAIN/target/generated-sources/r/. $W/src/
  KT=$(cd $W/src && find . -name '*.kt' | sed 's|^\./||')
  java -Xmx3g -cp $KC org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 17 -Xplugin=$PLUG -Xnullability-annotations=@android.annotation:warn -cp "$CP" -Xjava-source-roots=$W/src -d $W/out $(for k in $KT; do echo $W/src/$k; done) > $W/k.log 2>&1
  BAD=$(sed "s|^target/iterw/src/|$W/src/|" $W/k.log | grep -E "^$W/src/[^:]+\.kt:[0-9:]+ error" | grep -oE "^$W/src/[^:]+\.kt" | sort -u | sed "s|$W/src/||")
  if [ -n "$BAD" ]; then echo "round $round kotlin left out: $(echo $BAD | wc -w)"; echo "$BAD" >> $EXC; cp $W/k.log $W/k$round.log; continue; fi
  JF=$(cd $W/src && find . -name '*.java')
  (cd $W/src && javac -nowarn -encoding UTF-8 -proc:none -Xmaxerrs 100000 --release 17 -cp "$CP:$W/out" -sourcepath . -d $W/out $JF) > $W/j.log 2>&1
  BAD=$(grep -E "^\./[^:]+\.java:[0-9]+: error" $W/j.log | grep -oE "^\./[^:]+\.java" | sort -u | sed "s|^\./||")
  if [ -n "$BAD" ]; then echo "round $round java left out: $(echo $BAD | wc -w)"; echo "$BAD" >> $EXC; cp $W/j.log $W/j$round.log; continue; fi
  echo "round $round clean"; break
done
sort -u -o $EXC $EXC
# files under stubs/ are never listed: a stand-in that fails must be mended
grep -v '^stubs/' $EXC > $EXC.tmp; mv $EXC.tmp $EXC
python3 - "$EXC" <<'PY'
import re,sys
ex=[l.strip() for l in open(sys.argv[1]) if l.strip()]
p=open('pom.xml').read()
block='    <build.excludes>\n'+''.join('      '+e+'\n' for e in sorted(ex))+'    </build.excludes>'
p=re.sub(r'    <build\.excludes>.*?</build\.excludes>', block, p, flags=re.S)
open('pom.xml','w').write(p)
PY
echo "$(wc -l < $EXC) files left out; logs of each round in $W (k<round>.log, j<round>.log)"
