/*
 * Holds the details for joining a video room, built from JSON or restored from a Parcel. The room
 * address is split at its first "@": the host part feeds the API address, and the room part and
 * PIN feed a Conference.
 */
package dk.soldavo.ehealth.futkol.json

import android.os.Parcel
import android.os.Parcelable
import com.obnefen.webrtclib.pexip.viewModels.Conference
import dk.soldavo.ehealth.futkol.KOLApplication
import org.json.JSONObject

data class StartVideoParameters(
    val displayName: String,
    val vmrUri: String,
    val guestPin: String
) : Parcelable {

    /**
     * For "abc@xyz", roomId is "abc" and pexipHost is "xyz"; with no "@", both are empty strings.
     */
    val pexipHost = vmrUri.substringAfter("@", "")
    val roomId = vmrUri.substringBefore("@", "")

    fun pexipApiUrl() = KOLApplication.atEndpointSetting("https://$pexipHost/api/client/v2/conferences/")

    fun toConference() = Conference(guestPin, guestPin, roomId)

    /**
     * Must read in the same order writeToParcel writes; a null string fails the !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayName)
        parcel.writeString(vmrUri)
        parcel.writeString(guestPin)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        fun fromJson(parameters: JSONObject): StartVideoParameters {
            val displayName = parameters.getString("displayName")
            val vmrUri = parameters.getString("vmrUri")
            // getString throws JSONException if any of these keys is missing.
            val guestPin = parameters.getString("guestPin")

            return StartVideoParameters(displayName, vmrUri, guestPin)
        }

        /**
         * Parcelable needs a static CREATOR field; JvmField exposes this one as such.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<StartVideoParameters> {
            override fun createFromParcel(parcel: Parcel): StartVideoParameters {
                return StartVideoParameters(parcel)
            }

            override fun newArray(size: Int): Array<StartVideoParameters?> {
                return arrayOfNulls(size)
            }
        }

    }

}
