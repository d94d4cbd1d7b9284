package dk.soldavo.ehealth.futkol

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children

import com.lanlalor.btmanager.BtStatics
import com.lanlalor.btmanager.PhdInformation

import dk.jalrolix.phg.device_communication.DeviceCommunicationController
import dk.jalrolix.phg.device_communication.manager.DeviceDiscoveryErrorCallback
import dk.jalrolix.phg.device_communication.manager.DeviceManager
import dk.jalrolix.phg.device_communication.manager.WhitelistListener

class DeviceSetupActivity : AppCompatActivity() {

    private lateinit var table: TableLayout
    private lateinit var deviceManager: DeviceManager
    private lateinit var deviceToRowMap: HashMap<PhdInformation, TableRow>
    private val wlListener = WLListener()
    private lateinit var demoMode : CheckBox

    // The list of supported specializations to discover: blood pressure, pulse oximeter, scale
    private val supportedSpecializations = intArrayOf(
            528391,
            528388,
            528399
    )

    // The strings used in the table
    private lateinit var manufacturerTitle: SpannableString
    private lateinit var modelTitle: SpannableString
    private lateinit var serialNumberTitle: SpannableString
    private lateinit var specializationTitle: SpannableString
    private lateinit var specializationBp: String
    private lateinit var specializationMinEcg: String
    private lateinit var specializationPulseox: String
    private lateinit var specializationScale: String
    private lateinit var specializationUnknown: String


    /**
     * Initialize the strings used in our GUI
     */
    private fun initializeStrings() {
        this.manufacturerTitle = SpannableString(resources.getString(R.string.manufacturer_title) + ": ")
        this.modelTitle = SpannableString("\n" + resources.getString(R.string.model_title) + ": ")
        this.specializationTitle = SpannableString(resources.getString(R.string.specialization_title) + ": ")
        this.serialNumberTitle = SpannableString("\n" + resources.getString(R.string.serial_number_title) + ": ")
        this.specializationBp = resources.getString(R.string.specialization_bp)
        this.specializationPulseox = resources.getString(R.string.specialization_pulseox)
        this.specializationScale = resources.getString(R.string.specialization_scale)
        this.specializationUnknown = resources.getString(R.string.specialization_unknown)
        this.specializationMinEcg = resources.getString(R.string.specialization_min_ecg)
        this.manufacturerTitle.setSpan(StyleSpan(Typeface.BOLD), 0, this.manufacturerTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point
        // The span starts at 1 so the leading newline is left out of the bold range.
        this.modelTitle.setSpan(StyleSpan(Typeface.BOLD), 1, this.modelTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point
        this.specializationTitle.setSpan(StyleSpan(Typeface.BOLD), 0, this.specializationTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point
        // The span starts at 1 so the leading newline is left out of the bold range.
        this.serialNumberTitle.setSpan(StyleSpan(Typeface.BOLD), 1, this.serialNumberTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point
    }

    /**
     * Set up the device table, register the whitelist listener and the demo mode checkbox
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_setup_activity)
        // This must run before any row is built, because fillRow reads these lateinit titles and
        // names.
        initializeStrings()
        table = findViewById(R.id.whitelistTable)

        // Find the device manager
        val dcController = DeviceCommunicationController.shared
        deviceManager = dcController.getDeviceManager(this)

        // Fill the map so that we can remove rows later on
        deviceToRowMap = HashMap()

        // This returns the devices already whitelisted with their connection state, so rows exist
        // before any later add, delete or update event. It must be paired with the removal in
        // onDestroy.
        val alreadyList = DeviceManager.addWhitelistListener(wlListener)
        for ((phdInfo, connected) in alreadyList) {
            addDeviceToTable(phdInfo, connected)
        }
        layoutTable()

        demoMode = findViewById(R.id.demoMode)
        // The checkbox mirrors the application-wide flag, and toggling it changes that flag at
        // once.
        demoMode.isChecked = KOLApplication.getDemoMode()

        demoMode.setOnCheckedChangeListener { _, isChecked ->
            KOLApplication.setDemoMode(isChecked)
        }

    }

    override fun onStart() {
        super.onStart()
        // Discovery runs only between onStart and onStop, and each start passes a fresh error
        // callback.
        deviceManager.startDeviceDiscovery(DDCallback(), supportedSpecializations)
    }

    override fun onStop() {
        super.onStop()
        deviceManager.stopDeviceDiscovery()
    }

    override fun onDestroy() {
        super.onDestroy()
        DeviceManager.removeWhitelistListener(wlListener)
    }

    private fun addDeviceToTable(device: PhdInformation, connected: Boolean) {
        val tableRow = TableRow(this)
        fillRow(tableRow, device, connected)
        // The key must be the same device value the whitelist events later pass in.
        deviceToRowMap[device] = tableRow   // Enable us to find the row when we remove the device
        table.addView(tableRow)
    }

    private fun fillRow(tableRow: TableRow, device: PhdInformation, connected: Boolean) {
        // Specializations arrive as Long. Only the low 32 bits are kept, and repeats are dropped
        // so each type is named once (for example, 528391 stays 528391).
        val typeMdebs = device.specializations
                .stream()  // convert list to stream
                .map { (it.specialization and 0xFFFFFFFFL).toInt() } // convert to int
                .distinct() // remove duplicate entries
        // This unboxes the Stream<Int> so it can become an IntArray and then a List.
        val mdebs = typeMdebs.mapToInt( { i -> i}) // convert to IntStream
                .toArray()  // convert to array as we need it
                .asList()   // as list for indexing, filtering and joining
        val mdeb: Int
        val size = mdebs.size
        if (size == 1) {
            mdeb = mdebs[0]
        } else if (size > 1) {
            // Leave out the minimum specialization when choosing the icon
            val omitMinimumMdebs = mdebs.filter { i -> i != 528390}
            // For example, [528390, 528391] leaves [528391] and shows that type's icon, [528391,
            // 528399] gives 528384, and a lone [528390] is taken by the size-1 branch above.
            if (omitMinimumMdebs.size > 1) {
                mdeb = 528384    // When more than one remaining specialization, use the combined specialization id
            } else {
                mdeb = omitMinimumMdebs[0]  // The entries are distinct, so at most one was removed and the list cannot be empty
            }
        } else {
            // Size must be zero, i.e. there are no specializations
            mdeb = 0
        }

        // Layout params for the TableRow
        tableRow.layoutParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT)

        // Specialization icon
        val specializationIcon = ImageView(this)
        specializationIcon.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT
        )
        specializationIcon.setPaddingRelative(3,3,3,3)
        specializationIcon.setImageResource(specializationMdcToIconResource(mdeb))
        specializationIcon.contentDescription = resources.getString(R.string.specialization_icon)
        tableRow.addView(specializationIcon)

        // Connected icon
        val connectedIcon = ImageView(this)
        connectedIcon.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT
        )
        connectedIcon.setPaddingRelative(3,3,3,3)
        // Uses the built-in presence drawables: online when connected, invisible otherwise.
        val connectionResource = if (connected) android.R.drawable.presence_online else android.R.drawable.presence_invisible
        connectedIcon.setImageResource(connectionResource)
        connectedIcon.contentDescription = resources.getString(R.string.connection_status_icon)
        tableRow.addView(connectedIcon)

        // Manufacturer Text
        val manufacturerText = TextView(this)
        manufacturerText.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        )
        manufacturerText.setPaddingRelative(3,3,3,3)
        val manuModelText = manufacturerModelText(device.manufacturer, device.modelNumber)
        manufacturerText.text = manuModelText
        tableRow.addView(manufacturerText)

        // Specialization and serial number text
        val specializationText = TextView(this)
        specializationText.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        )
        specializationText.setPaddingRelative(3,3,3,3)
        // Unlike the icon choice, the text lists every distinct id, 528390 included. An empty list
        // gives an empty string.
        val devSpecText = mdebs.joinToString(", ") { b -> specializationMdcToName(b) }
        val spcSnText = specializationSerialNumberText(devSpecText, device.serialNumber)
        specializationText.text = spcSnText
        tableRow.addView(specializationText)

        // Remove button
        val removeButton = ImageButton(this)
        removeButton.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT
        )
        removeButton.setPaddingRelative(3,3,3,3)
        removeButton.setImageResource(android.R.drawable.ic_menu_delete)
        removeButton.contentDescription = resources.getString(R.string.remove_device_button)
        // This only asks the manager to drop the device. The row disappears when phdDeleted is
        // delivered.
        removeButton.setOnClickListener { _ ->
            deviceManager.removeDeviceFromWhitelist(device)
        }
        tableRow.addView(removeButton)
    }

    /**
     * Adds stripes to table.
     */
    private fun layoutTable() {
        var rowCount = 0
        table.children.forEach {
            // The post-increment makes the first row white and the second grey. Stripes are
            // recomputed after every add or remove because each one shifts the parity of later
            // rows.
            if (rowCount++ % 2 == 1) {
                it.setBackgroundColor(Color.LTGRAY)
            } else {
                it.setBackgroundColor(Color.WHITE)
            }
        }
    }

    /**
     * Returns the spannable string used for manuf. and model text
     */
    private fun manufacturerModelText(manufacturer: String, model: String): Spannable {
        return styledText(
                this.manufacturerTitle,
                SpannableString(manufacturer),
                modelTitle,
                SpannableString(model))
    }

    /**
     * Returns the spannable string used for spec. and serial number text
     */
    private fun specializationSerialNumberText(specialization: String, serialNumber: String): Spannable {
        return styledText(
                this.specializationTitle,
                SpannableString(specialization),
                serialNumberTitle,
                SpannableString(serialNumber))
    }

    /**
     * Returns a spannable string made of two title/body pairs, where the titles
     * are in bold and the bodies in italic
     */
    private fun styledText(title1: SpannableString, body1: SpannableString,
                           title2: SpannableString, body2: SpannableString): Spannable {

        title1.setSpan(StyleSpan(Typeface.BOLD), 0, title1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point
        body1.setSpan(StyleSpan(Typeface.ITALIC), 0, body1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point
        title2.setSpan(StyleSpan(Typeface.BOLD), 0, title2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point
        body2.setSpan(StyleSpan(Typeface.ITALIC), 0, body2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // exclusive start point

        val text = SpannableStringBuilder(title1).append(body1)
                .append(title2).append(body2)
        return text
    }

    /**
     * Convert a specialization Id to a name
     */
    private fun specializationMdcToName(specialization: Int): String {
        return when (specialization) {
            528391 -> this.specializationBp
            528388 -> this.specializationPulseox
            528399 -> this.specializationScale
            528390 -> this.specializationMinEcg
            else -> this.specializationUnknown
        }
    }

    /**
     * Convert a specialization Id to an icon
     */
    private fun specializationMdcToIconResource(specialization: Int): Int {
        // Icons are looked up by the lower 16 bits of ids in partition 8
        if (specialization shr 16 == 8) {
            // The upper bits select the partition and the low 16 bits index the table. For
            // example, 528391 shr 16 is 8 and 528391 and 0xffff is 4103.
            val icon = BtStatics.icons[specialization and 0xffff]
            if (icon != null) {
                return icon
            }
        }
        // Used for 0 (no specializations), for ids outside partition 8, and for ids the table has
        // no icon for.
        return com.lanlalor.btmanager.R.drawable.unknown
    }

    /**
     * Callback implementation for device discovery errors
     */
    private inner class DDCallback : DeviceDiscoveryErrorCallback {
        override fun error(code: DeviceDiscoveryErrorCallback.ErrorCode, name: String?) {
            val content = when (code) {
                DeviceDiscoveryErrorCallback.ErrorCode.BONDING_FAILED -> "Bonding Failed"
                DeviceDiscoveryErrorCallback.ErrorCode.ONGOING_ADDITION -> "Ongoing Addition"
                DeviceDiscoveryErrorCallback.ErrorCode.BONDING_TIMEOUT -> "Bonding Timeout"
                DeviceDiscoveryErrorCallback.ErrorCode.BLUETOOTH_UNAVAILABLE -> "Bluetooth Unavailable"
                else -> "Unknown Error"
            }
            // Bonding and availability errors are only logged, with a null name logged as empty.
            Log.w("DeviceSetupActivity", content + " - " + (name ?: ""))
        }
    }

    /**
     * Event handler that will update the UI when devices are added/removed from the whitelist
     */
    private inner class WLListener : WhitelistListener {

        override fun phdAdded(phd: PhdInformation, connected: Boolean) {
            addDeviceToTable(phd, connected)
            layoutTable()
        }

        override fun phdDeleted(phd: PhdInformation) {
            // The lookup relies on PhdInformation equality. A deletion for a device that has no
            // row is ignored.
            val row = deviceToRowMap[phd]
            row?.run {
                table.removeView(row)
                deviceToRowMap.remove(phd)
                layoutTable()
            }

        }

        override fun phdUpdated(phd: PhdInformation, connected: Boolean) {
            val row = deviceToRowMap[phd]
            row?.run {
                // Refilling the same row keeps its position and stripe colour, so layoutTable is
                // not needed. The map keeps the key it was first stored under.
                row.removeAllViews()
                fillRow(row, phd, connected)
            }
        }
    }
}
