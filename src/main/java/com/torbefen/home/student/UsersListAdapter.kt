/*
 * Fills a RecyclerView grid with one card per UserDetails entry, showing at most the first four
 * entries of the list. Each card shows the first name with the last name's upper-cased initial,
 * plus either the user's image or the first name's upper-cased initial. Tapping a card asks the
 * HomeFragment to show a terms dialog when the required agreement flag is still unset; otherwise
 * it opens CardActivity. CardActivity receives the whole list through its static usersList field,
 * and the tapped position, user type and header title as intent extras.
 */
package com.torbefen.home.student

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.card.CardActivity
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions

internal class UsersListAdapter(var userList: ArrayList<UserDetails>?, var userType: String?, var headerTitle: String?, var fragment: HomeFragment?, var context: Context?): RecyclerView.Adapter<UsersListAdapter.MyViewHolder>() {
    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.gridview_item_image, parent, false)

        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (userList != null) {
            val details: UserDetails = userList!![position]

            details.apply {
                if (!first_name.isNullOrEmpty() && !last_name.isNullOrEmpty()) {
                    // Only runs when both names are non-empty; for example, "Anna" and "smith"
                    // give the title "Anna S".
                    holder?.tv_title?.text = "${first_name} ${last_name?.first()?.uppercaseChar()}"

                    UtilFunctions.setImageOrCharacter(image,holder?.iv_user_image!!,first_name?.first()?.uppercaseChar().toString(),holder?.tv_character!!,false)
                }
            }

            // Users who have not yet agreed to the matching terms are asked to agree before opening the card
            holder?.cv_main?.setOnClickListener {
                if(UtilFunctions.isUserTypeStudentPermanentAndWorker()){
                    // Which flag is checked depends on userType: co-traveller cards need
                    // TERMAGREE_FELLOW_ASPIRANTS and every other type needs TERMAGREE. A stored 0,
                    // which is also the default when the preference is missing, means the user has
                    // not agreed yet.
                    if(SharedPrefsUtils.getIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE,0)==0 && userType!= AppConstants.USERTYPE_COTRAVELLER){

                        fragment?.openTermDialog()
                    }else if(SharedPrefsUtils.getIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE_FELLOW_ASPIRANTS,0)==0 && userType == AppConstants.USERTYPE_COTRAVELLER){

                        fragment?.openFellowAspirantTermDialog()
                    }else{
                        openCardScreen(position!!)
                    }
                }else{
                    // Users outside the student, permanent and worker group open the card
                    // directly, and no agreement flag is read.
                    openCardScreen(position!!)
                }

            }
        }

    }

    private fun openCardScreen(position: Int) {

        // The list goes through a static field rather than the intent, so CardActivity sees the
        // full list, not only the four cards shown. The field must be set before startActivity is
        // called.
        CardActivity.usersList=userList
        val intent = Intent(context?.applicationContext, CardActivity::class.java)
        intent.putExtra(AppConstants.PutExtraKeys.positionKey, position)
        intent.putExtra(AppConstants.PutExtraKeys.typeKey,userType)
        intent.putExtra(AppConstants.PutExtraKeys.pageTitleKey,headerTitle)
        context?.startActivity(intent)
    }

    override  fun getItemId(position: Int): Long {
       // The id is just the position, so it changes whenever an entry moves within the list.
       return position.toLong()
    }

    // At most four users are shown in the grid
    override fun getItemCount(): Int {
       return if (userList != null) {
           // For example, 7 users give a count of 4, and 3 users give a count of 3.
           if ((userList?.size ?: 0) <= 4) userList?.size ?: 0 else 4
       } else 0
    }

    /**
     * Looks up the four views once for each inflated item; a cast throws if gridview_item_image
     * lacks one of these ids.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var tv_title = view.findViewById(R.id.tv_title)as TextView
        internal var iv_user_image = view.findViewById(R.id.iv_user_image)as ImageView
        internal var cv_main = view.findViewById(R.id.card_view)as CardView
        internal var tv_character = view.findViewById(R.id.tv_character)as TextView

    }

}
