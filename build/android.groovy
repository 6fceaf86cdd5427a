// Puts each AAR's classes.jar on the class path (Maven adds no AAR to one), then runs aapt v1
// for R.java and resources.ap_, and tells Robolectric where the manifest and resources are.
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def resDirs = [new File(base, "src/main/res")]
def packages = ["np.com.geniussystems.flutter_gerp_plugin"]
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << zip.getInputStream(e) }
        }
        zip.close()
        // aapt v1 reads no <id name="x"/> (aapt2's form)
        if (new File(dir, "res").exists()) new File(dir, "res").eachFileRecurse { f ->
            if (f.name.endsWith(".xml")) f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        }
    }
    def classes = new File(dir, "classes.jar")
    if (!classes.exists()) {
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler.addedToClasspath = true
    if (new File(dir, "res").exists()) resDirs << new File(dir, "res")
    def manifest = new File(dir, "AndroidManifest.xml")
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/) : null
    if (pkg) packages << pkg[0][1]
}
def rDir = new File(target, "generated-sources/r")
rDir.mkdirs()
def apk = new File(target, "resources.ap_")
def manifest = new File(base, "src/main/AndroidManifest.xml")
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.path]
resDirs.each { cmd += ["-S", it.path] }
cmd += ["-I", project.properties["framework.res"], "--extra-packages", packages.unique().join(":"),
        "-J", rDir.path, "-F", apk.path]
def proc = cmd.execute()
proc.consumeProcessOutput(System.out, System.err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed: " + cmd.join(" "))

def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=np.com.geniussystems.wlinklogin.lib\n"
