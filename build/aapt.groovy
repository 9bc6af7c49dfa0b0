// Puts the classes of every AAR dependency on the class path and runs Debian's aapt to make R
// and the resource package (target/resources.ap_) that Robolectric reads.
import java.nio.file.*
import java.util.zip.*
def target = Paths.get(project.build.directory)
def resDirs = [], pkgs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  boolean test = a.scope == 'test'
  def classes = Paths.get(test ? project.build.testOutputDirectory : project.build.outputDirectory)
  def res = target.resolve("aar-res/${a.groupId}.${a.artifactId}")
  new ZipFile(a.file).withCloseable { aar ->
    aar.entries().each { e ->
      if (e.name == 'classes.jar') {
        def jar = new ZipInputStream(aar.getInputStream(e))
        for (def j = jar.nextEntry; j != null; j = jar.nextEntry) {
          if (j.directory) continue
          def f = classes.resolve(j.name); Files.createDirectories(f.parent)
          Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING)
        }
      } else if (!test && e.name.startsWith('res/') && !e.directory) {
        byte[] b = aar.getInputStream(e).bytes
        if (e.name.startsWith('res/values')) {
          b = new String(b, 'UTF-8').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                                    .replaceAll(/<attr name="android:lStar"\s*\/>/, '').getBytes('UTF-8')
        }
        def f = res.resolve(e.name); Files.createDirectories(f.parent); Files.write(f, b)
      } else if (!test && e.name == 'AndroidManifest.xml') {
        def m = new String(aar.getInputStream(e).bytes, 'UTF-8') =~ /package="([^"]+)"/
        if (m.find()) pkgs << m.group(1)
      }
    }
  }
  if (Files.isDirectory(res.resolve('res'))) resDirs << res.resolve('res')
}
def gen = target.resolve('generated-sources/r'); Files.createDirectories(gen)
def cmd = [project.properties['aapt'], 'package', '-f', '-m', '--auto-add-overlay',
           '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res'] + resDirs.collectMany { ['-S', it] } +
          ['--extra-packages', pkgs.join(':'), '-A', 'src/main/assets',
           '-I', project.properties['framework.res'], '-J', gen, '-F', target.resolve('resources.ap_')]
log.info('aapt: ' + cmd.join(' '))
def p = new ProcessBuilder(cmd*.toString()).directory(project.basedir).inheritIO().start()
if (p.waitFor() != 0) throw new IllegalStateException('aapt failed: ' + cmd.join(' '))
