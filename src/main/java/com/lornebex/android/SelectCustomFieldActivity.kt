/*
 * Lets the user pick one custom field of a board and returns it to the caller as an activity
 * result. The caller builds the intent with newIntent, passing the board id and the ids of fields
 * it already holds. onCreate reads both, then setupRecyclerView queries the content provider for
 * that board's fields and hands them to MyAdapter. Rows for fields already held are greyed out and
 * not clickable, and tapping any other row calls customFieldSelected, which sets RESULT_OK with
 * the field and finishes. Leaving by back or up keeps the RESULT_CANCELED set at the start.
 */
package com.lornebex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornebex.android.Data.LornebexContentProvider
import com.lornebex.android.Model.CustomField

class SelectCustomFieldActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var boardId: Long = 0
    private var alreadyAddedFieldIds = intArrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so every exit other than a selection reports cancellation to
        // the caller.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_select_custom_field)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Get extras from intent
        boardId = intent.getLongExtra("EXTRA_KEY_BOARD_ID", 0)
        alreadyAddedFieldIds = intent.getIntArrayExtra("EXTRA_KEY_CUSTOM_FIELD_IDS") ?: intArrayOf()

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Prepare custom field data for the recycler view adapter
        val uri = LornebexContentProvider.CONTENT_BOARD_CUSTOM_FIELDS_URI
        // The column name is joined with "= ? " and boardId is bound as text, so for board 42 only
        // fields whose parent board id is "42" come back.
        val selection = LornebexContentProvider.KEY_CUSTOM_FIELDS_BOARD_PARENT_ID +
                "= ? "
        val selectionArgs = arrayOf(boardId.toString())
        val cursor = contentResolver.query(uri, null, selection, selectionArgs, null)

        // Read the board's custom fields from the cursor
        val boardCustomFields: ArrayList<CustomField> = ArrayList()
        // A null cursor leaves the list empty, so the screen shows no rows instead of failing.
        if (cursor != null) {
            for (i in 0 until cursor.count) {
                // Each row becomes a CustomField while the cursor is positioned on it, and the
                // cursor is closed only after all rows are copied.
                cursor.moveToPosition(i)
                boardCustomFields.add(
                    CustomField(cursor)
                )
            }
            cursor.close()
        }

        // Setup recycler view
        viewAdapter = MyAdapter(this, boardCustomFields, alreadyAddedFieldIds)
        viewManager = LinearLayoutManager(this)

        recyclerView = findViewById<RecyclerView>(R.id.scfa_recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back finishes here and still passes the key on to super, so the result stays
        // RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) finish()
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    fun customFieldSelected(customField: CustomField) {
        val returnIntent = Intent()
        // The chosen field travels back under this key, and putExtra accepts it only because
        // CustomField is Parcelable or Serializable.
        returnIntent.putExtra("EXTRA_KEY_CUSTOM_FIELD", customField)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    class MyAdapter(
        private val context: SelectCustomFieldActivity?,
        private val boardCustomFields: ArrayList<CustomField>,
        private val alreadyAddedFieldIds: IntArray
    ) : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        class MyViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView) {
            /**
             * Captured when the holder is created, so a recycled row that was greyed can be reset
             * to its normal colors.
             */
            val defaultTextColors: ColorStateList = textView.textColors
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val tv = LayoutInflater.from(parent.context).inflate(
                android.R.layout.simple_list_item_1,
                parent,
                false
            ) as TextView
            return MyViewHolder(tv)
        }

        override fun onBindViewHolder(
            holder: MyViewHolder,
            position: Int
        ) {
            val field = boardCustomFields[position]
            holder.textView.text = field.name


            // Check if it's already added and color it accordingly
            var alrAdded = false
            // Linear scan on every bind: a field counts as added when its fieldId equals any of
            // the ids passed in.
            for (id in alreadyAddedFieldIds) {
                if (field.fieldId == id) {
                    alrAdded = true
                    break
                }
            }
            // Already-added fields are greyed out and get no click listener, so they cannot be
            // picked again. A recycled row loses what it had for another field.
            if (alrAdded) {
                context?.let { holder.textView.setTextColor(it.getColor(android.R.color.darker_gray)) }
                holder.textView.setOnClickListener(null)
            } else {
                holder.textView.setTextColor(holder.defaultTextColors)
                holder.textView.setOnClickListener { context?.customFieldSelected(field) }
            }
            // Set background appropriately
            val outValue = TypedValue()
            // The selectable background comes from the activity's theme, and with a null context
            // the row keeps its inflated background.
            context?.let {
                it.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue,
                    true
                )
                holder.textView.setBackgroundResource(outValue.resourceId)
            }
        }

        override fun getItemCount(): Int {
            return boardCustomFields.size
        }
    }

    companion object Factory {
        @JvmStatic
        fun newIntent(
            context: Context?,
            boardId: Long,
            alreadyAddedFieldIds: IntArray
        ): Intent {
            val intent = Intent(
                context,
                SelectCustomFieldActivity::class.java
            )
            // These key strings must stay identical to the ones read in onCreate.
            intent.putExtra("EXTRA_KEY_BOARD_ID", boardId)
            intent.putExtra("EXTRA_KEY_CUSTOM_FIELD_IDS", alreadyAddedFieldIds)
            return intent
        }
    }
}
