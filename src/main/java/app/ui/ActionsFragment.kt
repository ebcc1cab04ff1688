/*
 * Shows the host activity's MapAction entries in a bottom sheet so the user can run or toggle
 * them. onCreateView casts the activity to MapActivity, builds a vertical RecyclerView and binds
 * ActionAdapter to mainActivity.actions; onViewCreated then expands the sheet. Tapping a row runs
 * the action's onClick and collapses the sheet. On enabled actions the check icon flips isSelected
 * and asks the activity to refresh its action buttons. The adapter reads listView and mainActivity
 * from the fragment, so it works only after onCreateView has set them.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.map.R.string as StringRes
import app.map.R.drawable as DrawableRes
import app.map.R.layout as LayoutRes
import app.map.R.id as IdRes
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

class ActionsFragment : Fragment() {

    /**
     * The adapter is inner so it can reach the fragment's mainActivity and listView.
     */
    inner class ActionAdapter(
        private val actions:List<MapAction>,
        private val context: Context
    ) : RecyclerView.Adapter<ActionAdapter.ActionViewHolder>() {

        override fun getItemCount() = actions.size


        /**
         * Only enabled actions show the check icon, and its drawable follows isSelected. Its
         * listener is replaced on each bind, so it always toggles the action now bound to this
         * row.
         */
        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            val action = actions[position]
            holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, action.iconRes))
            holder.textView.text = context.getString(action.textRes)
            if (action.enabled) {
                holder.checkBox.visibility = View.VISIBLE
                val res = if (action.isSelected) DrawableRes.checked else DrawableRes.unchecked
                holder.checkBox.setImageDrawable(ContextCompat.getDrawable(context, res))
                holder.checkBox.setOnClickListener {
                    action.isSelected = !action.isSelected
                    mainActivity.refreshActionButtons()
                    // Rebinds every row so the toggled icon is redrawn from the new isSelected
                    // value.
                    notifyDataSetChanged()
                }
            } else
                holder.checkBox.visibility = View.GONE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.actionRow, parent, false)

            // This listener is set once per holder, so the position is looked up at click time
            // rather than captured; a tap before the list is laid out again has none and is
            // ignored. After the action runs, the sheet collapses.
            itemView.setOnClickListener {
                val pos = listView.getChildAdapterPosition(it)
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                actions[pos].onClick(it)
                mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

            }
            return ActionViewHolder(itemView)
        }

        inner class ActionViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(IdRes.rowImage)
            val textView: TextView = itemView.findViewById(IdRes.rowText)
            val checkBox : ImageButton = itemView.findViewById(IdRes.rowCheckBox)
        }
    }




    /**
     * Set in onCreateView; the host must be a MapActivity or the cast there throws.
     */
    private lateinit var mainActivity: MapActivity
    private lateinit var listView : RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MapActivity
        val v = inflater.inflate(LayoutRes.fragmentActions, container, false)
        v.findViewById<TextView>(IdRes.title).text = requireContext().getString(StringRes.actionsTitle)

        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        listView = v.findViewById(IdRes.recyclerView)
        listView.adapter = ActionAdapter(mainActivity.actions, requireContext())
        listView.layoutManager = layoutManager
        return v
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opening the fragment expands the sheet, and a row tap collapses it again.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
