// Makes AAR dependencies usable without AGP (run by gmavenplus in generate-sources):
//  1. unpacks classes.jar + libs/*.jar of every type=aar artifact into target/classes;
//  2. links ONE resource APK with aapt2 from src/main/AndroidManifest.xml + src/main/res (overlaid last, so the app
//     wins) + every AAR's res/, against Debian's API 29 framework-res.apk, and writes R.java for the AAR packages
//     (not for the app package: its R.java is hand-written, ids pinned by res/values/public.xml);
//     the app's src/main/assets go into the same APK (mp3 stays uncompressed, so openFd works);
//  3. writes com/android/tools/test_config.properties so Robolectric loads that APK (manifest, theme, resources).
import java.util.zip.*
def build = new File(project.build.directory)
def classes = new File(project.build.outputDirectory); classes.mkdirs()
def work = new File(build, 'aapt'); work.deleteDir(); work.mkdirs()
def gen = new File(build, 'generated-sources/aapt-r'); gen.deleteDir(); gen.mkdirs()
def apk = new File(build, 'robolectric/resources.ap_'); apk.parentFile.mkdirs(); apk.delete()
def fw = new File(project.properties['android.framework.res'])
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def assets = new File(project.basedir, 'src/main/assets')
if (!fw.file) fail("$fw missing: apt-get install -y aapt android-framework-res")
def run = { List cmd ->
  def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
  def text = p.inputStream.text
  if (p.waitFor() != 0) fail("${cmd.take(2).join(' ')} failed:\n$text")
  text
}
def copy = { InputStream ins, File f -> f.parentFile.mkdirs(); f.withOutputStream { it << ins } }
// Attributes known to the API 29 framework-res; a library <declare-styleable> entry <attr name="android:X"/> for a newer
// X (androidx.core: android:lStar, API 31) is renamed to a local attr android_X, so the R field Styleable_android_X
// still exists (same name) and the styleable index stays consistent; at run time it simply never has a value.
def fwAttrs = (run(['aapt2', 'dump', 'resources', fw]) =~ / attr\/(\w+)/).collect { it[1] } as Set
def renamed = [] as Set
def overlays = [], pkgs = [], rtxt = [:]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def z = new ZipFile(a.file)
  def res = new File(work, "${a.groupId}-${a.artifactId}/res")
  String pkg = null
  z.entries().findAll { !it.directory }.each { e ->
    if (e.name == 'classes.jar' || e.name ==~ /libs\/[^\/]+\.jar/) {
      def zin = new ZipInputStream(z.getInputStream(e)); ZipEntry j
      while ((j = zin.nextEntry) != null)
        if (!j.directory && (!j.name.startsWith('META-INF/') || j.name.endsWith('.kotlin_module') || j.name.startsWith('META-INF/services/')))
          copy(zin, new File(classes, j.name))
    } else if (e.name == 'AndroidManifest.xml') {
      pkg = (z.getInputStream(e).text =~ /package="([^"]+)"/)[0][1]
    } else if (e.name == 'R.txt') {
      rtxt[a.artifactId] = z.getInputStream(e).readLines().findAll { it.trim() }
    } else if (e.name ==~ /res\/values[^\/]*\/[^\/]+\.xml/) {
      def f = new File(work, "${a.groupId}-${a.artifactId}/$e.name"); f.parentFile.mkdirs()
      f.text = z.getInputStream(e).getText('UTF-8').replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n ->
        if (n in fwAttrs) return all
        renamed << "${a.artifactId}: android:$n"
        "<attr name=\"android_$n\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
      }
    } else if (e.name.startsWith('res/')) {
      copy(z.getInputStream(e), new File(work, "${a.groupId}-${a.artifactId}/$e.name"))
    }
  }
  z.close()
  if (res.directory) {
    def flat = new File(work, "${a.groupId}-${a.artifactId}.zip")
    run(['aapt2', 'compile', '--dir', res, '-o', flat])
    overlays << flat
  }
  if (rtxt[a.artifactId]) pkgs << pkg
}
def app = new File(work, 'app.zip')
run(['aapt2', 'compile', '--dir', new File(project.basedir, 'src/main/res'), '-o', app])
def symbols = new File(work, 'R.txt')
run(['aapt2', 'link', '-o', apk, '-I', fw, '--manifest', manifest, '--auto-add-overlay', '--warn-manifest-validation',
     '--java', gen, '--extra-packages', pkgs.unique().join(':'), '--output-text-symbols', symbols, '-A', assets] +
    (overlays + app).collectMany { ['-R', it] })
if (!apk.file) fail("aapt2 wrote no $apk")
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
new File(gen, appPkg.replace('.', '/') + '/R.java').delete()   // the app keeps its hand-written R
// symbols a library's R.txt lists but the linked table lacks would be NoSuchFieldError if used (old AARs such as
// autofill 1.0.0 carry a transitive R.txt with names that newer androidx.core no longer has: only warn)
def have = symbols.readLines().collect { it.split(' ')[1..2].join('/') } as Set
def missing = rtxt.collectMany { art, ls -> ls.collect { it.split(' ')[1..2].join('/') }.findAll { !(it in have) }.collect { "$art: $it" } }
if (missing) log.warn("aar.groovy: R.txt symbols not in the linked resources: $missing")
project.addCompileSourceRoot(gen.path)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.absolutePath}\nandroid_merged_assets=${assets.absolutePath}\nandroid_merged_manifest=${manifest.absolutePath}\nandroid_custom_package=$appPkg\n"
log.info("aar.groovy: ${overlays.size()} AAR res dirs + app -> $apk (${apk.length()} bytes); R for ${pkgs.unique().size()} packages; renamed $renamed")

def fail(String msg) { throw new IllegalStateException(msg) }
