package com.valdetra.hicar.act

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.huawei.authagent.data.DeviceInfo as TrustedDevice
import com.huawei.authagent.service.common.DeviceStorageAdapter
import com.huawei.dmsdpsdk.hicar.Phone
import com.valdetra.hicar.R
import com.valdetra.hicar.bean.DeviceInfo
import com.valdetra.hicar.util.HiCarService
import com.valdetra.hicar.util.JHiCarAdapter
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.extension.findAll
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screen with the app's HiCarService bound; the phone is played through the DMSDP stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsActTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: HiCarService
    private lateinit var act: SettingsAct

    @Before
    fun startService() {
        Phone.reset()
        JHiCarAdapter.getAdapter(app).mBluetoothMac = "AA:BB:CC:DD:EE:FF"
        service = Robolectric.setupService(HiCarService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, HiCarService::class.java), service.onBind(null))
        idle()
    }

    @After
    fun stopService() = service.onDestroy()

    /** The library trusts a phone paired in an earlier run; its id as the app sees it. */
    private fun trust(rawId: String, name: String): String {
        DeviceStorageAdapter.getInstance().recordDevice(TrustedDevice().apply {
            deviceId = rawId; deviceName = name; deviceMac = "AA:BB:CC:DD:EE:01"; saveTime = 1000L
        })
        return service.hiCarAdapter!!.trustDeviceList.first { it.phoneName == name }.phoneId
    }

    private fun open() {
        act = Robolectric.buildActivity(SettingsAct::class.java).setup().get()
        idle()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun list(): RecyclerView = act.findViewById(R.id.recyclerView)

    /** Each shown row as "name state action", the action only while visible. */
    private fun rows(): List<String> = (0 until list().childCount).map { list().getChildAt(it) }.map { row ->
        val action = row.findViewById<TextView>(R.id.connState)
        listOf(row.findViewById<TextView>(R.id.deviceName).text, row.findViewById<TextView>(R.id.stateName).text,
            if (action.visibility == View.VISIBLE) action.text else "").joinToString(" ").trim()
    }

    private fun deleteShown(row: Int) = list().getChildAt(row).findViewById<ConstraintLayout>(R.id.constDevice).paddingLeft == 70

    private fun stored() = LitePal.findAll<DeviceInfo>().map { "${it.deviceId} ${it.deviceName}" }

    @Test
    fun storedDevicesAreListedAtStart() {
        DeviceInfo("id-1", "Stored phone", 0, "AA:BB:CC:DD:EE:02", 5L).saveOrUpdate()
        open()
        assertEquals(listOf("Stored phone 未连接"), rows())
    }

    @Test
    fun historyFromTheServiceIsSavedAndShown() {
        val id = trust("PHONE-1", "P40")
        open()
        assertEquals(listOf("$id P40"), stored())
        assertEquals(listOf("P40 未连接"), rows())
    }

    @Test
    fun connectAndDisconnectEventsUpdateTheRow() {
        trust("PHONE-1", "P40")
        open()
        Phone.connect("PHONE-1", "P40", 1)
        idle()
        assertEquals(listOf("P40 已连接 断开"), rows())
        Phone.disconnect(0)
        idle()
        assertEquals(listOf("P40 未连接"), rows())
    }

    @Test
    fun manageTogglesTheDeleteButtons() {
        trust("PHONE-1", "P40")
        open()
        val manage = act.findViewById<TextView>(R.id.listManager)
        manage.performClick()
        idle(200)
        assertEquals("完成", manage.text)
        assertEquals(true, deleteShown(0))
        manage.performClick()
        idle(200)
        assertEquals("管理", manage.text)
        assertEquals(false, deleteShown(0))
    }

    @Test
    fun deleteRemovesRowRecordAndTrustedDeviceDisconnectingFirst() {
        trust("PHONE-1", "P40")
        open()
        Phone.connect("PHONE-1", "P40", 1)
        idle()
        act.findViewById<TextView>(R.id.listManager).performClick()
        list().getChildAt(0).findViewById<View>(R.id.ivdelete).performClick()
        idle()
        assertEquals(emptyList<String>(), rows())
        assertEquals(emptyList<String>(), stored())
        assertEquals(0, service.hiCarAdapter!!.trustDeviceList.size)
        assertNull(Phone.device())
    }

    @Test
    fun disconnectOnAConnectedRow() {
        trust("PHONE-1", "P40")
        open()
        Phone.connect("PHONE-1", "P40", 1)
        idle()
        list().getChildAt(0).findViewById<View>(R.id.connState).performClick()
        idle()
        assertNull(Phone.device())
        assertEquals(listOf("P40 未连接"), rows())
    }

    @Test
    fun historyUpdatesTheStoredRecordOfTheSameDevice() {
        val id = trust("PHONE-1", "P40")
        DeviceInfo(id, "Old name", 0, "AA:BB:CC:DD:EE:01", 5L).saveOrUpdate()
        open()
        assertEquals(listOf("$id P40"), stored())
    }

    @Test
    fun deleteTakesOnlyThatDevice() {
        DeviceInfo("id-1", "First", 0, "AA:BB:CC:DD:EE:02", 5L).saveOrUpdate()
        DeviceInfo("id-2", "Second", 0, "AA:BB:CC:DD:EE:03", 6L).saveOrUpdate()
        open()
        list().getChildAt(0).findViewById<View>(R.id.ivdelete).performClick()
        idle()
        assertEquals(listOf("Second 未连接"), rows())
        assertEquals(listOf("id-2 Second"), stored())
    }

    @Test
    fun rowsBoundOffScreenFollowManageMode() {
        for (i in 1..30) DeviceInfo("id-$i", "Phone $i", 0, "AA:BB:CC:DD:EE:02", i.toLong()).saveOrUpdate()
        open()
        act.findViewById<TextView>(R.id.listManager).performClick()
        list().scrollToPosition(29)
        idle(200)
        assertEquals("Phone 30", list().getChildAt(list().childCount - 1).findViewById<TextView>(R.id.deviceName).text)
        assertEquals(true, deleteShown(list().childCount - 1))
    }
}
