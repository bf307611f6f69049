/*
 * Shows user accounts in a RecyclerView, one row per UserAccount, with name, mail and done
 * kilometres. onCreateViewHolder inflates a row into a UserHolder. onBindViewHolder fills that row
 * through bind and installs a click handler. On a tap the handler blinks the row, swaps the kms
 * text for a spinner and reports the row's position to the registered OnItemClickListener.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.UserAccount
import com.jalranix.app_fr.R
import java.util.Locale

class LocalAccountAdapter(tblUsers: ArrayList<UserAccount>, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class UserHolder(v : View) : RecyclerView.ViewHolder(v) {
        private var usernameView: TextView? = v.findViewById(R.id.ui_tv_username)
        private var mailView: TextView? = v.findViewById(R.id.ui_tv_usermail)
        private var loaderView: ProgressBar? = v.findViewById(R.id.ui_loader)
        private var kmsView: TextView? = v.findViewById(R.id.ui_tv_doneKms)

        fun bind(curUser: UserAccount) {
            loaderView?.indeterminateDrawable?.setColorFilter(Color.parseColor("#FFED0049"), PorterDuff.Mode.SRC_ATOP);
            // Loader and kms views are reset on every bind because a recycled holder may still
            // show the spinner left by an earlier click.
            loaderView?.visibility = View.GONE
            kmsView?.visibility = View.VISIBLE
            usernameView?.text = curUser.username.capitalize()
            // Names containing "invité" or "guest" get a fixed no-mail text instead of their
            // email. The test is case-sensitive and runs on the raw name, before capitalising.
            if (curUser.username.indexOf("invité") != -1 || curUser.username.indexOf("guest") != -1)
                mailView?.text = "pas d'adresse mail liée"
            else
                mailView?.text = curUser.email.toLowerCase(Locale.getDefault())
            kmsView?.text = "${curUser.doneKms} kms"
        }

        fun getDoneKmsView() : TextView? {
            return kmsView
        }

        fun getLoaderView() : ProgressBar? {
            return loaderView
        }
    }

    private var clickListener : OnItemClickListener? = null
    /**
     * The caller's list is kept by reference, not copied.
     */
    private var users = tblUsers

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = users[position]

        (holder as UserHolder).bind(user)
        // The lambda keeps the position from this bind. With no listener set, a click only
        // animates and swaps the views.
        holder.itemView.setOnClickListener {
            val anim = AnimationUtils.loadAnimation(context, R.anim.blink)
            it.startAnimation(anim)
            val kmsView = holder.getDoneKmsView()
            kmsView?.visibility = View.INVISIBLE
            val loaderView = holder.getLoaderView()
            loaderView?.visibility = View.VISIBLE

            clickListener?.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val contactView = inflater.inflate(R.layout.cell_local_account, parent, false)
        return UserHolder(contactView)
    }

    interface OnItemClickListener  {
        fun onItemClick(position: Int);
    }

}
