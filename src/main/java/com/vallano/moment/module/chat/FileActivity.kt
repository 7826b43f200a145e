/*
 * Lets the user browse external storage and pick one file, sending its path and a JSON summary
 * back to the calling screen. All listings live in one shared list that the adapter displays.
 * loadDirectory refills that list for a folder, sorts it and adds navigation rows on top. Taps
 * either call loadDirectory again for folders or finish with a result for files, and the search
 * box filters the storage root into the same list. initListeners uses the lateinit adapter, so
 * initData must have run first.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.text.Editable
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.text.SimpleTextWatcher
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.ExternalFileBean
import org.json.JSONObject
import java.io.File

class FileActivity : BaseAct(){
    /**
     * Never replaced, only cleared and refilled in place, so the adapter built over it in initData
     * keeps showing current content after each notifyDataSetChanged.
     */
    private val mData : ArrayList<ExternalFileBean> by lazy { ArrayList() }

    /**
     * Compared against the loaded path to decide whether navigation rows are added.
     */
    private val rootPath = Environment.getExternalStorageDirectory().absolutePath

    lateinit var adapter : ViewHolderAdapter<ExternalFileBean> //列表适配器

    override fun getLayoutId(): Int {
        return R.layout.activity_file
    }

    override fun initData() {
        adapter = object : ViewHolderAdapter<ExternalFileBean>(this,R.layout.item_file,getData()){
            override fun convert(viewHolder: SparseViewHolder?, t: ExternalFileBean?) {
                viewHolder!!.findText(R.id.tvName).text= t!!.name
                // Selected only for regular files, so folders and navigation rows get the
                // unselected icon state.
                viewHolder.findView(R.id.ivFileType).isSelected = File(t.path).isFile
            }
        }
        findViewById<RecyclerView>(R.id.rvFile).adapter = adapter
        loadDirectory(Environment.getExternalStorageDirectory().absolutePath)
    }

    /**
     * 加载文件目录
     */
    private fun loadDirectory(path: String) {
        val rootFile = File(path)

        try {
            // listFiles yields null for an unreadable or non-directory path, and isEmpty on it
            // throws. The catch below treats that the same as an empty folder.
            if (rootFile.listFiles().isEmpty()){
                showToast("文件夹为空")
                return
            }
        }catch (e: Exception){
            showToast("文件夹为空")
            return
        }
        // Cleared only after the emptiness check, so an empty or unreadable folder leaves the
        // previous listing on screen.
        getData().clear()///刷新clear掉列表老数据
        try {
            rootFile.listFiles().iterator().forEach {
                // Braces, commas and double quotes are stripped from the displayed name only; the
                // stored path keeps the real name.
                getData().add(ExternalFileBean(it.name
                    .replace("{","")
                    .replace("}","")
                    .replace(",","")
                    .replace("\"",""),it.absolutePath,it.length()))
            }
            try {
                // Case-insensitive name order with folders and files mixed. The leading dot is
                // dropped only when both names start with one, so ".b" and ".a" sort as "a" before
                // "b", while ".z" against "a" keeps the dot and sorts first.
                getData().sortWith { p0, p1 ->
                    //先进行排序
                    var n = 0
                    try {
                        val n1 = if (p0.name.startsWith(".") && p1.name.startsWith("."))
                            p0.name.replaceFirst(".","").lowercase()
                        else
                            p0.name.lowercase()

                        val n2 = if (p0.name.startsWith(".") && p1.name.startsWith("."))
                            p1.name.replaceFirst(".","").lowercase()
                        else
                            p1.name.lowercase()

                        n = n1.compareTo(n2)
                    }catch (e: Exception){}

                    n
                }
            }catch (e: Exception){}

            // Rows are inserted after sorting so they stay on top. Each goes to index 0, so the
            // root row ends first and the parent row second; for /x/Download the parent row points
            // to /x.
            if (path != rootPath){
                getData().add(0,ExternalFileBean("返回上一级",path.substring(0,path.lastIndexOf("/"))))
                getData().add(0,ExternalFileBean("返回根目录",rootPath))
            }

            adapter.notifyDataSetChanged()//更新列表
        }catch (e: Exception){}

    }
    @SuppressLint("ClickableViewAccessibility")
    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        adapter.setOnItemClickListener { view, i ->
            val rootFile = File(getData()[i].path)
            if (rootFile.isFile){  ///如果是文件就传回前一个页面显示，如果文件过大就提示
                // The limit is 25 × 1024 × 1024 = 26,214,400 bytes, and the 25L keeps the product
                // a Long.
                if (getData()[i].size > (1024 * 1024 * 25L)){ //如果文件大于25M就提示文件过大
                    showToast("文件超过25M")
                }else {
                    val size = formatSize(getData()[i].size)
                    val fileTypeContent = getFileType(getData()[i].path)
                    // fileName is the stripped display name, not the name inside path. fileType is
                    // derived from the full path, which works because only its ending is checked.
                    setResult(RESULT_OK, Intent()
                        .putExtra("path", getData()[i].path)
                        .putExtra("json", JSONObject()
                            .put("fileName", getData()[i].name)
                            .put("fileSize", size)
                            .put("fileType", fileTypeContent)
                            .toString()))
                    finish()
                }
            }else{
                // Navigation rows point at directories, so tapping them also lands here.
                loadDirectory(getData()[i].path)
            }
        }

        //搜索框监听
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : SimpleTextWatcher(){
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Search always lists the storage root, not the folder being browsed. It
                    // matches a case-sensitive substring, skips the name stripping, the sorting
                    // and the navigation rows, and leaves the list untouched when nothing matches.
                    val absolutePath = File(Environment.getExternalStorageDirectory().absolutePath)

                    val listOfFiles = absolutePath.listFiles()
                    if (listOfFiles.isEmpty()){
                        this@FileActivity.showToast("文件夹为空")
                        return
                    }

                    // An empty query matches every name, so clearing the text by hand shows the
                    // whole root unsorted.
                    val filteredList = absolutePath.listFiles{
                        _, fileName -> fileName.contains(s.toString())
                    }

                    if (filteredList.isNotEmpty()){ //判断是否有搜索结果
                        getData().clear()
                        filteredList.iterator().forEach {
                            getData().add(ExternalFileBean(it.name,it.absolutePath,it.length()))
                        }
                        adapter.notifyDataSetChanged()
                    }
                }catch (e: Exception){}
            }
        })

        //点击清除
        findViewById<TextView>(R.id.tvClear).setOnClickListener {
            findViewById<TextView>(R.id.tvClear).visibility = View.GONE
            findViewById<EditText>(R.id.etSearch).clearFocus() //焦点清除
            findViewById<EditText>(R.id.etSearch).setText("") //输入框清空
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etSearch).windowToken, 0)
            // Reloading the root restores sorting and the stripped names that a search listing
            // lacks.
            loadDirectory(Environment.getExternalStorageDirectory().absolutePath)
        }

        findViewById<EditText>(R.id.etSearch).setOnClickListener {
            findViewById<EditText>(R.id.etSearch).requestFocus()
        }

        findViewById<EditText>(R.id.etSearch).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                findViewById<TextView>(R.id.tvClear).visibility = View.VISIBLE
                findViewById<EditText>(R.id.etSearch).requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(findViewById(R.id.etSearch), 0)
            }
            // Returning false lets the EditText still handle the touch itself, such as placing the
            // cursor.
            false
        }
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.rvFile).layoutManager = LinearLayoutManager(this)
    }

    private fun getData(): ArrayList<ExternalFileBean> {
        return mData
    }

    private fun formatSize(length: Long): String {
        // 将文件大小（以字节为单位）转换为适当的单位
        return when {
            length < 1024 -> "${length}B"
            // Units round up. 1536 bytes gives 1.5 and shows 2KB. 1,048,576 bytes is exactly 1024
            // KB, which is not above 1024, so it shows 1024KB. 1,572,864 bytes gives 1.5 MB and
            // shows 2MB.
            length / 1024.toDouble() > 1024 -> "${Math.ceil(length / 1024.toDouble() / 1024).toInt()}MB"
            else -> "${Math.ceil(length / 1024.toDouble()).toInt()}KB"
        }
    }

    //获取文件类型
    private fun getFileType(fileName: String): String {
        val word = "word"
        val excel = "excel"
        val ppt = "ppt"
        val pdf = "pdf"
        val zip = "zip"
        val txt = "txt"
        val undefined = "undefined"

        // Matching is case-sensitive and checks only the ending, so "a.PDF" yields undefined.
        return when {
            fileName.endsWith(".docx") || fileName.endsWith(".doc") -> word
            fileName.endsWith(".xlsx") || fileName.endsWith(".xls") -> excel
            fileName.endsWith(".pptx") || fileName.endsWith(".ppt") -> ppt
            fileName.endsWith(".pdf") -> pdf
            fileName.endsWith(".zip") || fileName.endsWith(".rar") || fileName.endsWith(".gzip") -> zip
            fileName.endsWith(".txt") || fileName.endsWith(".config") || fileName.endsWith(".log") -> txt
            else -> undefined
        }
    }
}
