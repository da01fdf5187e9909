#!/usr/bin/env python3
"""Finds the files of the main set that compile today and writes them as the default build's
include list in pom.xml (between the BEGIN/END compiled set markers), and likewise the tests under
src/test/java that compile against them (between the BEGIN/END compiled tests markers).

The main set is src/main/java/**/*.java, 0*/src/main/java/**/*.java and stubs/**/*.java less the pom's excludes. javac 25
compiles it; each file with an error is dropped and the rest compiled again, until none fails.
Run: python3 .ci/compiled_set.py   (needs the Temurin 25 JDK and `mvn dependency:build-classpath`)
"""
import glob, os, re, subprocess, sys, tempfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
java_home = sorted(glob.glob('/usr/lib/jvm/temurin-25-jdk-*'))[0]
pom = open('pom.xml').read()
main_cfg = pom.split('<profiles>')[0]


def rx(p):
    r = re.escape(p).replace(r'\*\*/', '(?:.*/)?').replace(r'\*\*', '.*').replace(r'\*', '[^/]*')
    return re.compile('^' + r + '$')


excludes = [rx(p) for p in re.findall(r'<exclude>([^<]+)</exclude>', main_cfg)]
files = sorted(f for f in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('0*/src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True)
               if not any(r.match(f) for r in excludes))
cpfile = tempfile.mktemp()
subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpfile], check=True,
               env=dict(os.environ, JAVA_HOME=java_home))
cp = open(cpfile).read().strip()
lombok = next(j for j in cp.split(':') if 'lombok' in j)
out = tempfile.mkdtemp()


def compile_fixpoint(files, classpath, dest):
    """Drops each file with an error until the rest compiles; returns the rest."""
    while files:
        with open(out + '/src.txt', 'w') as f:
            f.write('\n'.join(files))
        r = subprocess.run([java_home + '/bin/javac', '--release', '25', '-nowarn', '-Xmaxerrs', '100000', '-proc:full',
                            '-processorpath', lombok, '-cp', classpath, '-d', dest, '-encoding', 'UTF-8', '@' + out + '/src.txt'],
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        if r.returncode == 0:
            break
        bad = set(re.findall(r'^(\S+\.java):\d+: error:', r.stdout, re.M))
        if not bad:
            sys.exit('javac failed without a file to drop:\n' + r.stdout[-3000:])
        files = [f for f in files if f not in bad]
        print(f'dropped {len(bad)}, {len(files)} left', file=sys.stderr)
    return files


files = compile_fixpoint(files, cp, out + '/classes')
tests = compile_fixpoint(sorted(glob.glob('src/test/java/**/*.java', recursive=True)), cp + ':' + out + '/classes', out + '/test-classes')

# whole folders where every file of the main set in that folder compiles
by_dir = {}
for f in sorted(glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('0*/src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True)):
    if not any(r.match(f) for r in excludes):
        by_dir.setdefault(os.path.dirname(f), []).append(f)
ok = set(files)
lines = []
for d, fs in sorted(by_dir.items()):
    inc = [f for f in fs if f in ok]
    if inc and len(inc) == len(fs):
        lines.append(d + '/*.java')
    else:
        lines.extend(inc)
block = '<includes>\n' + ''.join(f'            <include>{l}</include>\n' for l in lines) + '          </includes>'
new = re.sub(r'(<!-- BEGIN compiled set[^>]*-->\s*)<includes>.*?</includes>', lambda m: m.group(1) + block, pom, count=1, flags=re.S)
test_block = '<testIncludes>\n' + ''.join(f'            <testInclude>{t[len("src/test/java/"):]}</testInclude>\n' for t in tests) \
    + ('' if tests else '            <testInclude>none</testInclude>\n') + '          </testIncludes>'
new = re.sub(r'(<!-- BEGIN compiled tests[^>]*-->\s*)<testIncludes>.*?</testIncludes>', lambda m: m.group(1) + test_block, new, count=1, flags=re.S)
open('pom.xml', 'w').write(new)
print(f'{len(files)} files compile; pom.xml include list: {len(lines)} lines; {len(tests)} test files compile')
