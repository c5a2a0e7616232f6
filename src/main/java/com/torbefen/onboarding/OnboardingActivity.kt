/*
 * Runs the onboarding screen. It picks the first onboarding fragment and the total step count from
 * the stored user type and login type, and shows the step progress. It also tries to learn the
 * device's country, state and city. Location moves from the permission check to the last known
 * fix, then to a server call whose answer is saved in shared preferences. A denial leads to a
 * dialog that can ask again. Progress lives in the AppConstants.OnboardingSteps counters, which
 * setStepsView reads.
 */
package com.torbefen.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.home.student.AddressRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.android.synthetic.main.activity_second_level.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class OnboardingActivity : BaseActivity() {

	/**
	 * Must be assigned before checkLocation runs, which onCreate ensures by setting it ahead of
	 * the permission check.
	 */
	private lateinit var fusedLocationClient: FusedLocationProviderClient
	private var mLocationRequest: LocationRequest? = null
	/**
	 * Updates are requested every 20 s, but fixes obtained for other clients may be delivered as
	 * often as every 10 s.
	 */
	private val UPDATE_INTERVAL: Long = 20000  /* 20 secs */
	private val FASTEST_INTERVAL: Long = 10000 /* 10 sec */
	/**
	 *  Calledlocationapi variable use for get address only one time
	 *
	 */

	var calledLocationAPI = false


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_second_level)
		supportActionBar?.hide()

		UtilFunctions.getBasicKeys()

		progress_step.visibility = View.VISIBLE
		tv_progress.visibility = View.VISIBLE

		iv_reset.setOnClickListener { UtilFunctions.deleteUser(this) }

		UtilFunctions.showBasicDialogWithImage(
			this,
			R.drawable.ic_welcome_onboarding,
			"Hi ${getUserPreferenceAccountInfo()?.data?.first_name},\n\n" + resources.getString(R.string.start_onboarding),
			resources.getString(R.string.get_started)
		)

		// Every login type except knowhassles has its account gender copied into saved onboarding
		// state; a missing sex value is stored as an empty string.
		if (getUserPreferenceAccountInfo()?.data?.login_type != "knowhassles")
			SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.GENDER, getUserPreferenceAccountInfo()?.data?.sex ?: "")

		/*
		*Local Buddy and Prof Mentor start with the service list,
		*everyone else starts with the location details.
		*/
		if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)) {
			// Local Buddy gets 5 steps, or 6 for knowhassles. The condition is negated compared
			// with the two branches below, which give 7 for knowhassles and 6 otherwise.
			fragmentTransaction(R.id.container, AppConstants.FragmentTransType.REPLACE_FRAGMENT, ServiceListFragment(), true, null)
			AppConstants.OnboardingSteps.totalSteps = if (getUserPreferenceAccountInfo()?.data?.login_type != "knowhassles") 5 else 6
		} else if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, true)) {
			fragmentTransaction(R.id.container, AppConstants.FragmentTransType.REPLACE_FRAGMENT, ServiceListFragment(), true, null)
			AppConstants.OnboardingSteps.totalSteps = if (getUserPreferenceAccountInfo()?.data?.login_type == "knowhassles") 7 else 6
		} else {
			// Everyone who is neither Local Buddy nor Prof Mentor starts at the location details
			// step.
			AppConstants.OnboardingSteps.totalSteps = if (getUserPreferenceAccountInfo()?.data?.login_type == "knowhassles") 7 else 6
			fragmentTransaction(R.id.container, AppConstants.FragmentTransType.REPLACE_FRAGMENT, WhereDetailsFragment(), true, null)
		}

		// Below API level M the permission check is skipped, so no address lookup starts from this
		// screen.
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setCheckPermissionGoogle()
		}
	}

	/*
	 *This function is used for show steps filled count
	 */
	fun setStepsView() {
		progress_step.max = AppConstants.OnboardingSteps.totalSteps
		progress_step.progress = AppConstants.OnboardingSteps.currentStep
		// The percentage is truncated, not rounded: step 2 of 7 gives 0.2857 × 100 = 28.57, shown
		// as "28%", and step 3 of 6 shows "50%".
		tv_progress.text = "${((AppConstants.OnboardingSteps.currentStep.toDouble() / (AppConstants.OnboardingSteps.totalSteps).toDouble()) * 100).toInt()}" + "%"
	}

	/**
	 * Here we are Check Permission For Location
	 */

	private fun setCheckPermissionGoogle() {
		// Check Permissions Now

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED
		) {
			// Both branches make the same request, so whether a rationale would be shown does not
			// change the outcome.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.ACCESS_COARSE_LOCATION
				)
			) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(
						arrayOf(
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION
						),
						PERMISSION_ACCESS_FINE_LOCATION
					)
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(
						arrayOf(
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION
						),
						PERMISSION_ACCESS_FINE_LOCATION
					)
				}
			}
		} else {
			// Reached only when both checks return PERMISSION_GRANTED (0). A denied permission
			// returns -1, which makes the sum nonzero.
			checkLocation()
		}
	}

	/**
	 * Here we Use fusedlocationClient for get
	 * last location if location permission is on
	 *
	 */

	fun checkLocation() {
		// When the provider has no recent fix the location is null, and nothing further happens;
		// no retry is scheduled.
		fusedLocationClient.lastLocation
			.addOnSuccessListener { location: Location? ->
				location?.let {
					getAddressFromLatLng(location.latitude, location.longitude)
				}
			}
	}

	/**
	 * Here we are Start Location Updates for Given Data
	 *
	 * For High Accuracy  priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
	 *For Less Battery Consumtion   priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
	 * For Less Power Consumtion     priority = LocationRequest.PRIORITY_LOW_POWER
	 */

	fun startLocationUpdates() {
		// High-accuracy updates run on the calling thread's looper, and the callback turns only
		// the first fix into an address lookup.
		mLocationRequest = LocationRequest.create().apply {
			interval = UPDATE_INTERVAL
			fastestInterval = FASTEST_INTERVAL
			priority = LocationRequest.PRIORITY_HIGH_ACCURACY
			// A max wait time below the interval means updates are delivered as they arrive rather
			// than batched.
			maxWaitTime = 100
		}

		val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
			.addLocationRequest(mLocationRequest!!)

		LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())

		LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(
			mLocationRequest!!,
			object : LocationCallback() {
				override fun onLocationResult(locationResult: LocationResult) {
					val location = locationResult.lastLocation
					location?.let {
						// The flag is set only here, so later fixes are ignored. checkLocation
						// does not set it, so a lookup from there does not block one from this
						// callback.
						if (!calledLocationAPI) {
							getAddressFromLatLng(it.latitude, it.longitude)
							calledLocationAPI = true
						}


					}
				}
			},
			Looper.myLooper()
		)
	}

	/* This function called when request app permission to on location */
	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		when (requestCode) {
			PERMISSION_ACCESS_FINE_LOCATION -> {
				// An empty result means the request was interrupted, which is treated as a denial;
				// a non-empty but denied result also shows the denial dialog.
				if (grantResults.isNotEmpty()) {
					// Indexes 0 and 1 follow the request order, fine then coarse, and both must be
					// granted before the location is read.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
						checkLocation()
					} else {
						permissionDeniedDialog()
					}
				} else {
					permissionDeniedDialog()
				}

			}

		}
	}


	/**
	 * Offers the user a second chance after a denial. Allow re-runs the whole permission check,
	 * and Deny just closes the dialog, leaving the address unknown.
	 */
	private fun permissionDeniedDialog() {
		AlertDialog.Builder(this)
			.setMessage(com.torbefen.R.string.location_permissin_denied)
			.setPositiveButton(com.torbefen.R.string.allow) { dialogInterface, i ->
				dialogInterface.dismiss()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					setCheckPermissionGoogle()
				}
			}
			.setNegativeButton(com.torbefen.R.string.deny) { dialogInterface, i ->
				dialogInterface.dismiss()
			}
			.create()
			.show()
	}


	/**
	 *  Hits the api to get the address for the given location
	 */
	private fun getAddressFromLatLng(lat: Double, lng: Double) {

		val apiService = ApiHandler.getApiService() // Create Retrofit Services

		/* call API using coroutine */
		GlobalScope.launch(Dispatchers.Main) {

			// The request carries the coordinates, and the call is authorised with the token saved
			// in shared preferences.
			val addressDetailsRequest = AddressRequestModel(lat, lng)
			val request = apiService.getAddressFromLatLng(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), addressDetailsRequest)
			try {
				// Awaiting suspends the coroutine without blocking the main thread, so the
				// preference writes below also run on the main thread.
				val response = request.await()
				val responseBody = JSONObject(response.string())
				// The body is expected to hold a boolean "status" and, on success, a "message"
				// object with location_country, location_state and location_city. When status is
				// false the saved values stay unchanged.
				if (responseBody.getBoolean("status")) {
					val responseData = responseBody.getJSONObject("message")
					val country = responseData.getString("location_country")
					val state = responseData.getString("location_state")
					val city = responseData.getString("location_city")

					// The resolved location is saved under the NATIONALITY keys, presumably for
					// later onboarding steps to read.
					SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.NATIONALITY, country)
					SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.NATIONALITY_STATE, state)
					SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.NATIONALITY_CITY, city)

				}
			} catch (t: Throwable) {
				// Any failure, whether network, HTTP or JSON parsing (including a missing key),
				// only hides the progress dialog and leaves the saved location as it was.
				setProgressDialogHide()
			}
		}

	}


}
