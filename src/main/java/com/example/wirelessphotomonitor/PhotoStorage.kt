/*
 * Stores received photos under the app's Pictures directory, either in one flat Received folder or
 * in a Projects tree where each project directory holds named or numbered folders. The active
 * project, active folder, project mode and a flag that picks the Received folder while in project
 * mode are all kept in one private preferences file. receivedDirectory reads these to decide where
 * new photos go. The create, rename and delete methods keep the stored names pointing at the right
 * directory.
 */
package com.example.wirelessphotomonitor

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhotoStorage(private val context: Context) {
    /**
     * getExternalFilesDir returns null when external storage is unavailable, so the base then
     * falls back to internal app storage.
     */
    private val base = File(context.getExternalFilesDir(null) ?: context.filesDir, Environment.DIRECTORY_PICTURES)
    private val prefs = context.getSharedPreferences("photo_storage", Context.MODE_PRIVATE)

    /**
     * These getters call mkdirs on every read, so the directory is recreated if it was removed.
     */
    val simple get() = File(base, "Received").apply { mkdirs() }
    val projectsRoot get() = File(base, "Projects").apply { mkdirs() }

    var projectMode: Boolean
        get() = prefs.getBoolean("project_mode", false)
        set(v) { prefs.edit().putBoolean("project_mode", v).apply { if (v) putBoolean("project_mode_simple_selected", true) }.apply() }

    private val simpleSelectedInProjectMode: Boolean
        get() = prefs.getBoolean("project_mode_simple_selected", false)

    fun selectSimpleFolder() { prefs.edit().putBoolean("project_mode_simple_selected", true).apply() }

    fun projects() = projectsRoot.listFiles()?.filter { it.isDirectory }?.sortedByDescending { it.name } ?: emptyList()
    fun folders(project: File) = project.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()
    /**
     * If no project matches the stored name, the first entry of the name-descending list is used.
     * With yyyyMMdd-prefixed names, that is the most recently dated project.
     */
    fun activeProject() = projects().firstOrNull { it.name == prefs.getString("project", "") } ?: projects().firstOrNull()
    fun activeFolder(): File? {
        val project = activeProject() ?: return null
        return folders(project).firstOrNull { it.name == prefs.getString("folder", "") } ?: folders(project).firstOrNull()
    }

    fun receivedDirectory(): File {
        // Received is used when project mode is off, when no projects exist, or when the flag is
        // set. Otherwise the active folder is used, falling back to Received if the project has no
        // folders.
        if (!projectMode || projects().isEmpty() || simpleSelectedInProjectMode) return simple
        return activeFolder() ?: simple
    }

    fun selectProject(project: File) {
        // Canonical parents are compared, so only a real direct child of projectsRoot is accepted.
        // The stored folder is removed so activeFolder falls back to the new project's first
        // folder.
        require(project.parentFile?.canonicalFile == projectsRoot.canonicalFile && project.isDirectory)
        prefs.edit().putString("project", project.name).remove("folder").apply()
    }

    fun selectFolder(folder: File) {
        val project = activeProject() ?: error("Select a project")
        require(folder.parentFile?.canonicalFile == project.canonicalFile && folder.isDirectory)
        // Clearing the flag here is what makes receivedDirectory route new photos into this folder
        // in project mode.
        prefs.edit().putString("folder", folder.name).putBoolean("project_mode_simple_selected", false).apply()
    }

    fun createProject(label: String): File {
        val date = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val name = clean(label).ifBlank { "Project" }
        // For the label "Wedding", the name becomes the date plus "_Wedding", with "_2" and so on
        // appended if it is taken. The project is selected, and an empty folder label then creates
        // and selects folder "01".
        val dir = uniqueDirectory(projectsRoot, "${date}_$name")
        check(dir.mkdirs()) { "Cannot create project" }
        selectProject(dir)
        createFolder("")
        return dir
    }

    fun createFolder(label: String = ""): File {
        val project = activeProject() ?: error("Create a project first")
        val requested = clean(label).ifBlank {
            // Picks the first free two-digit number: if 01 and 02 exist, the result is 03.
            var n = 1; while (File(project, "%02d".format(Locale.US, n)).exists()) n++; "%02d".format(Locale.US, n)
        }
        val dir = uniqueDirectory(project, requested)
        check(dir.mkdirs()) { "Cannot create folder" }
        selectFolder(dir)
        return dir
    }

    fun renameFolder(folder: File, requested: String): File {
        val project = activeProject() ?: error("No project")
        require(folder.parentFile?.canonicalFile == project.canonicalFile && folder.isDirectory)
        val name = clean(requested)
        require(name.isNotBlank()) { "Name required" }
        val target = File(project, name)
        // Allowing target == folder lets a rename to the unchanged name pass instead of failing as
        // a duplicate.
        require(!target.exists() || target == folder) { "Name already exists" }
        check(folder.renameTo(target)) { "Rename failed" }
        selectFolder(target)
        return target
    }

    // プロジェクト直下とプロジェクト内フォルダの両方に対応した安全な名前変更。
    fun renameManagedDirectory(directory: File, requested: String): File {
        // Both sides are canonicalised, so a project is a real child of projectsRoot and a project
        // folder a grandchild, whatever path form was passed in.
        val target = directory.canonicalFile
        val projects = projectsRoot.canonicalFile
        val parent = target.parentFile?.canonicalFile
        val isProject = parent == projects
        val isProjectFolder = parent?.parentFile?.canonicalFile == projects
        require(target.isDirectory && (isProject || isProjectFolder)) { "Not a managed folder" }
        val name = clean(requested)
        require(name.isNotBlank()) { "名前を入力してください" }
        require(name != "." && name != "..") { "使用できない名前です" }
        val destination = File(parent, name)
        // The unchanged-name case returns before the exists check, which would otherwise reject
        // it.
        if (target.name == name) return target
        require(!destination.exists()) { "同じ名前が既に存在します" }
        check(target.renameTo(destination)) { "名前の変更に失敗しました" }

        // A stored name is rewritten only when it names the renamed directory. A folder name is
        // rewritten only when its parent is the stored project.
        val edit = prefs.edit()
        when {
            isProject && prefs.getString("project", "") == target.name -> edit.putString("project", name)
            isProjectFolder && prefs.getString("project", "") == parent?.name &&
                prefs.getString("folder", "") == target.name -> edit.putString("folder", name)
        }
        edit.apply()
        return destination
    }

    fun deleteManagedDirectory(directory: File): Boolean {
        val target = directory.canonicalFile
        val projects = projectsRoot.canonicalFile
        val parent = target.parentFile?.canonicalFile
        val isProject = parent == projects
        val isProjectFolder = parent?.parentFile?.canonicalFile == projects
        require(target.isDirectory && (isProject || isProjectFolder)) { "Not a managed folder" }
        // The bottom-up walk lists children before their parents, so each directory is empty when
        // its turn comes. Every entry must resolve inside target, so nothing is deleted if any
        // path resolves elsewhere.
        val entries = target.walkBottomUp().toList()
        val canonical = entries.all {
            it.canonicalPath == target.path || it.canonicalPath.startsWith(target.path + File.separator)
        }
        require(canonical) { "Folder contains an unsafe path" }
        entries.forEach { check(it.delete()) { "Could not delete folder completely" } }

        when {
            // Removing the stored names makes activeProject and activeFolder fall back to the
            // first remaining entries.
            isProject && prefs.getString("project", "") == target.name -> prefs.edit().remove("project").remove("folder").apply()
            isProjectFolder && prefs.getString("folder", "") == target.name &&
                prefs.getString("project", "") == parent?.name -> prefs.edit().remove("folder").apply()
        }
        // Failures throw instead of returning false.
        return true
    }

    fun photographer(): String = prefs.getString("photographer", "") ?: ""
    fun setPhotographer(value: String) = prefs.edit().putString("photographer", value).apply()
    fun eventName(): String = prefs.getString("event_name", "") ?: ""
    fun setEventName(value: String) = prefs.edit().putString("event_name", value).apply()
    fun zipTemplate(): String = prefs.getString("zip_template", "{date}_{event}_{folder}_{photographer}") ?: "{date}_{event}_{folder}_{photographer}"
    fun setZipTemplate(value: String) = prefs.edit().putString("zip_template", value).apply()

    fun zipName(): String {
        val date = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // With the default template, project "<date>_Party", folder "01" and no photographer, this
        // gives "<date>_Party_01_". Any other {…} placeholder is dropped.
        val raw = zipTemplate().replace("{date}", clean(date))
            .replace("{event}", clean(if (projectMode) activeProject()?.name?.substringAfter('_', "") ?: "" else eventName()))
            .replace("{folder}", clean(if (projectMode) activeFolder()?.name ?: "" else "Photos"))
            .replace("{photographer}", clean(photographer()))
            .replace(Regex("\\{[^}]*\\}"), "")
        // Runs of underscores or whitespace become one underscore, and the ends are trimmed, so
        // the example becomes "<date>_Party_01.zip". A blank result becomes "Photos_<date>", and
        // the name is capped at 150 characters before ".zip".
        return clean(raw.replace(Regex("[_\\s]+"), "_").trim('_')).ifBlank { "Photos_$date" }.take(150) + ".zip"
    }

    private fun uniqueDirectory(parent: File, stem: String): File {
        var result = File(parent, stem); var i = 2
        // If "01" exists, the names tried next are "01_2", then "01_3", and so on.
        while (result.exists()) { result = File(parent, "%s_%d".format(Locale.US, stem, i)); i++ }
        return result
    }

    companion object {
        /**
         * Path separators, reserved characters and control characters become underscores, then
         * dots, spaces and underscores are trimmed from the ends: " a/b. " becomes "a_b".
         */
        fun clean(input: String) = input.trim().replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim('.', ' ', '_')
        fun photos(directory: File): List<File> {
            if (!directory.isDirectory) return emptyList()
            val root = directory.canonicalFile
            val results = mutableListOf<File>()
            fun visit(target: File, depth: Int) {
                // Depth 12 and 50,000 results bound the walk. A subdirectory is entered only if
                // its canonical path lies under root.
                if (depth > 12 || results.size >= 50_000) return
                target.listFiles()?.forEach { child ->
                    if (child.isDirectory) {
                        if (child.canonicalPath.startsWith(root.path + File.separator)) visit(child, depth + 1)
                    } else if (child.isFile && (child.extension.equals("jpg", true) || child.extension.equals("jpeg", true))) {
                        results += child
                    }
                }
            }
            visit(directory, 0)
            // Oldest modification time comes first, and the absolute path breaks ties so the order
            // is stable.
            return results.sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.absolutePath })
        }
    }
}
