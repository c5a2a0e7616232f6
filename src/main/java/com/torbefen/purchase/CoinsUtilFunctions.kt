/*
 * Keeps the user's coin balance in step with the server and shows the coin-related dialogs.
 * getUserCoinApi fetches the balance with the stored token, copies the coins into
 * FirebaseUtils.userCurrentCoins and caches the whole response as JSON under USER_COINS, which
 * getUserCoinInfo later reads back. updateUserCoins sends a deduction and, on success, calls
 * getUserCoinApi again so the cache follows the server. The remaining helpers build a discount
 * label and two dialogs.
 */
package com.torbefen.purchase

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.torbefen.R
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jsoup.helper.StringUtil
import retrofit2.HttpException

class CoinsUtilFunctions {
   companion object {
      fun getUserCoinApi() {
         val apiService = ApiHandler.getApiService()
         // The coroutine runs on the main thread, but await suspends rather than blocks, so the UI
         // stays responsive while the request is in flight.
         GlobalScope.launch(Dispatchers.Main) {
            val result = apiService.getUserCoinsAsync(
                SharedPrefsUtils.getStringPreference(
                    AppConstants.TOKEN
                )
            )
            try {
               val data = result.await()
               // Only a 200 code updates state; any other code leaves both the in-memory value and
               // the cached JSON unchanged.
               if (data.code == 200) {
                  FirebaseUtils.userCurrentCoins = data.message.coins
                  // The full response is cached, not just the coin count, so getUserCoinInfo can
                  // rebuild the model from it.
                  val coinsJson = Gson().toJson(data)
                  SharedPrefsUtils.setStringPreference(
                      AppConstants.USER_COINS,
                      coinsJson
                  )
               }
            } catch (e: HttpException) {
               e.printStackTrace()
            } catch (throwable: Throwable) {
               throwable.printStackTrace()
            }
         }
      }

      fun updateUserCoins(coins: Int) {
         val request = UpdateCoinsModel()
         // The amount is sent in the remove field, and no other field of the request is set here.
         request.remove = coins
         val apiService = ApiHandler.getApiService()
         GlobalScope.launch(Dispatchers.Main) {
            val result = apiService.updateUserCoinsAsync(
                SharedPrefsUtils.getStringPreference(
                    AppConstants.TOKEN
                ), request
            )
            try {
               val data = result.await()
               if (data.code == 200) {
                  // Rather than subtracting locally, the balance is refetched so the cache
                  // reflects the server's result.
                  getUserCoinApi()
               }
            } catch (throwable: Throwable) {
               // failures are ignored silently
            }
         }
      }

      fun getUserCoinInfo(): UserCoinsModel? {
         val stringPreference = SharedPrefsUtils.getStringPreference(
             AppConstants.USER_COINS
         )
         // A missing or blank preference, for example before the first successful fetch, yields
         // null instead of a parse attempt.
         return if (!StringUtil.isBlank(stringPreference)) {
            Gson().fromJson(
                stringPreference, UserCoinsModel::class.java
            )
         } else {
            null
         }
      }

      fun getDiscountedPercentageCoin(baserCoinPrice: Double, currentCoinPrice: Double, context: Context): String {
         // This guard avoids dividing by zero and returns no label.
         if(baserCoinPrice == 0.0) return ""
         // For example, base 10.0 and current 7.5 give 2.5 / 10 × 100 = 25, producing "Save -
         // 25%"; toInt truncates, so 33.3 becomes 33.
         val discountedVal = (baserCoinPrice - currentCoinPrice) / baserCoinPrice * 100
         // When the current price is equal to or above the base, the value is zero or negative and
         // an empty string is returned.
         if(discountedVal > 0) {
            return context.getString(R.string.save) + " - " + discountedVal.toInt() + "%"
         }

         return ""
      }

      fun setAddedDialog(context: Context, isSpend: Boolean, coins: Int) {
         val dialog = AppCompatDialog(context)
         dialog.window?.setBackgroundDrawable(
             ColorDrawable(Color.TRANSPARENT)
         )
         dialog.setContentView(R.layout.coin_add_remove_dialog)
         val window = dialog.window
         val wlp = window?.attributes
         if (wlp != null) {
            wlp.gravity = Gravity.CENTER
         }
         if (wlp != null) {
            // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog from being darkened.
            wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
         }
         if (wlp != null) {
            wlp.width = WindowManager.LayoutParams.WRAP_CONTENT
         }
         if (wlp != null) {
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
         }
         // The modified attributes are assigned back so the window applies them.
         window?.attributes = wlp
         val button = dialog.findViewById<AppCompatImageView>(R.id.iv_coin)!!
         button.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_coin))
         if(isSpend) dialog.findViewById<TextView>(R.id.tv_dialog_des)!!.text = "$coins ${context.resources.getString(R.string.coins_spent)}"
         else dialog.findViewById<TextView>(R.id.tv_dialog_des)!!.text = "$coins Coins has successfully added to your account"
         // The no-argument Handler binds to the calling thread's looper, so this must be called on
         // a looper thread such as the main thread; the dialog closes itself after 2000 ms.
         Handler().postDelayed({
            dialog.dismiss()
         }, 2000)
         dialog.show()
      }

      fun openInsufficientBalanceDialog(context: Context?) {
         val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.CustomDialog))
         dialogBuilder.setView(R.layout.insufficient_coin_dialog)
         val alert = dialogBuilder.create()
         alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
         alert.setCancelable(true)
         // show() comes before the view lookups because the dialog's content view is installed
         // when it is first shown; earlier lookups would return null and the !! would throw.
         alert.show()
         val button = alert.findViewById<AppCompatImageView>(R.id.iv_coin)!!
         button.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_coin) })
         // Each button closes the dialog before opening its purchase screen; with a null context
         // it only closes.
         alert.findViewById<Button>(R.id.bt_upgrade_membership)!!.setOnClickListener {
            alert.dismiss()
            if(context != null) {
               context.startActivity(Intent(context, PurchaseActivity::class.java))
            }
         }

         alert.findViewById<Button>(R.id.bt_coin)!!.setOnClickListener {
            alert.dismiss()
            if(context != null) {
               context.startActivity(Intent(context, CoinPurchaseActivity::class.java))
            }
         }
      }
   }
}
