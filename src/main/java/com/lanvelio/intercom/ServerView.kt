/*
 * Server screen: inflates its layout, shows the access key as text and as a QR image, and binds to
 * IntercomService through ServerConnection. Once the service's server has a port,
 * createServiceInfo describes it for DNS-SD under the configured network name, with the device id
 * attached. reset reacts to the AppRole preference and re-advertises when the name changes.
 * dispatchTouchEvent hides the access-code panel on outside touches, and close withdraws the
 * advertisement and the service connection.
 */
package com.lanvelio.intercom

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanvelio.Intercom.R

import java.text.Collator

class ServerView(@JvmField val activity: MainActivity, rootView: ViewGroup): ScreenItem {
    
    private val root: ConstraintLayout
    @JvmField val statusView : TextView
    @JvmField val clientTable : TableLayout

    @JvmField val passwordView : ConstraintLayout
    @JvmField val accessCodeView: TextView
    @JvmField val accessCodeQr: ImageView
    private val showCodeButton: Button
    private val closeButton: Button
    @JvmField var accessKey: String

    @JvmField var active = false
    @JvmField var closed = false

    private val clientsUpdater : Runnable
    @JvmField val serviceConnection : ServerConnection
    @JvmField var registrationListener : AdvertiseListener? = null
    /** Handed to the service's Server, which reaches this screen through it. */
    @JvmField val viewHolder = ViewHolder(this)
    private val clients = mutableListOf<Any>()

    /**
     * PRIMARY strength makes comparisons consider only base letters, so case and accent
     * differences compare as equal.
     */
    @JvmField val collator = Collator.getInstance().also { it.strength = Collator.PRIMARY }
    @JvmField var serviceName : String
    private val deviceId = getDeviceId(activity).id

    init {
        val deviceLayout = LayoutInflater.from(activity.context).inflate(R.layout.server_view, rootView, false)
        root = deviceLayout as ConstraintLayout
        statusView = root.findViewById<TextView>(R.id.status)
        clientTable = root.findViewById<TableLayout>(R.id.clientTable)

        passwordView = root.findViewById<ConstraintLayout>(R.id.passwordView)
        accessCodeView = root.findViewById<TextView>(R.id.accessCode)
        accessCodeQr = root.findViewById<ImageView>(R.id.accessCodeQR)
        val resetButton = root.findViewById<Button>(R.id.reset)
        val appVersion = root.findViewById<TextView>(R.id.appVersion)
        val settingsButton = root.findViewById<Button>(R.id.settings)
        showCodeButton = root.findViewById<Button>(R.id.showCode)
        closeButton = root.findViewById<Button>(R.id.close)

        clientsUpdater = Runnable { clientTable.requestLayout() }
        serviceConnection = ServerConnection(this)

        // The network name comes from the NetName preference, with the device model passed as the
        // fallback.
        serviceName = activity.preferences!!.nonBlankStringPreference("NetName", Build.MODEL)
        accessKey = SecurityManager.getOrGenerateSecret{activity.securityManager!!}

        passwordView.visibility = View.GONE
        accessCodeView.text = accessKey
        closeButton.setOnClickListener { activity.end() }


        showCodeButton.setOnClickListener(ButtonClickListener(this, 1))
        settingsButton.setOnClickListener(ButtonClickListener(this, 2))
        accessCodeQr.setImageBitmap(accessKey.qrBitmap())
        resetButton.setOnClickListener(ButtonClickListener(this, 3))

        appVersion.text = "v1.4"

        // BIND_AUTO_CREATE starts the service if needed; serviceConnection later supplies the
        // service that createServiceInfo reads.
        activity.context.bindService(Intent(activity.context, IntercomService::class.java), serviceConnection,
            Context.BIND_AUTO_CREATE)
    }

    override fun close() {
        // Unregistering happens only if an advertisement was registered.
        registrationListener?.let { activity.nsdManager!!.unregisterService(it) }
        serviceConnection.close()
        closed = true
    }

    override fun activate() {
        active = true
        // With AppRole "Ask" the button reads "Close"; any other role shows "Restart".
        closeButton.text = if (activity.preferences!!.getString("AppRole", "Ask") == "Ask") "Close" else "Restart"
    }

    override fun deactivate() {
        active = false
    }

    override fun getView(): View {
        return root
    }

    override fun dispatchTouchEvent(event: MotionEvent) {
        val passwordBounds = Rect()
        passwordView.getGlobalVisibleRect(passwordBounds)
        val showCodeButtonBounds = Rect()
        showCodeButton.getGlobalVisibleRect(showCodeButtonBounds)
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()

        // Both rects and the raw coordinates are in screen space, so a touch inside the panel or
        // on the show-code button leaves the panel as it is, and any other touch hides it.
        if (!passwordBounds.contains(x, y) && !showCodeButtonBounds.contains(x, y)) {
            passwordView.visibility = View.GONE
        }
    }

    fun createServiceInfo(): NsdServiceInfo {
        val info = NsdServiceInfo()
        info.serviceName = serviceName
        info.serviceType = "_intercom._tcp"
        // The !! calls throw unless the service is bound and its server exists.
        info.port = serviceConnection.service!!.server!!.port
        info.setAttribute("did", deviceId)

        return info
    }

    override fun reset() {
        // The role check runs only while the screen is active: "Controller" hands off to
        // onControllerRole and returns, while "Ask" and "Terminal" relabel the button and go on to
        // the name check.
        if (active && activity.preferences!!.getString("AppRole", "Ask")?.let {
            when (it) {
                "Controller" -> {activity.onControllerRole(); true}
                "Ask" -> {closeButton.text = "Close";false}
                "Terminal" -> {closeButton.text = "Restart";false}
                else -> false}
        } == true) {
            return
        }

        val newName = activity.preferences!!.nonBlankStringPreference("NetName", Build.MODEL)
        // The service is re-advertised only on a name change, e.g. "Kitchen" to "Hall": the old
        // registration is dropped and a new one is made under the new name.
        if (serviceName != newName) {
            serviceName = newName
            registrationListener?.let{ activity.nsdManager!!.unregisterService(it) }

            val serviceInfo = createServiceInfo()
            // A new listener is created for each registration rather than reusing the previous
            // one.
            registrationListener = AdvertiseListener(this)
            activity.nsdManager!!.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener)
        }
    }

    class ViewHolder(@JvmField val view: ScreenItem)
}
