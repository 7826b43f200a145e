/*
 * Tracks whether the phone is held to the ear using the proximity sensor, so subclasses can react
 * to ear mode. The sensor is looked up in onCreate, registered in onResume and unregistered in
 * onPause. Each reading updates earState and notifies subclasses through onEarStateChanged.
 * Subclasses can pin the lock state with isEarModeForced.
 */
package com.vallano.moment.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle

import app.media2.PrefsUtil

abstract class BaseSensorActivity : BaseAct(), SensorEventListener {
    fun getEarState(): Int {
        return earState
    }

    /** 当前手机状态。 0：公放模式。 1：公放锁定。 2：听筒模式。  */
    private var earState = 0

    lateinit var mSensorManager: SensorManager

    /** 近距离传感器，用于检测手机状态为公放模式或听筒模式。  */
    var proximitySensor: Sensor? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serSensor()
    }

    /**
     * Must run before onResume and onPause, which both use mSensorManager. proximitySensor stays
     * null on devices without such a sensor.
     */
    fun serSensor() {
        // 取得传感器管理器
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // 取得近距离传感器
        proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }

    /**
     * 子类如果需要手动指定此时手机的状态为公放模式必须要继承然后返回固定true的值，默认为false。
     */
    open fun isEarModeForced(): Boolean = false

    /** 手机状态变化时回调  */
    open fun onEarStateChanged(earState: Int) {}

    var isPaused = false
    /**
     * Checks run in priority order. Forced mode pins state 1 and the per-user modelEar preference
     * pins state 2; both return without a callback. Otherwise the first event after onPause is
     * skipped. Any exception, such as an event without values, is swallowed.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        try {
            if (isEarModeForced()) {
                earState = 1
                return
            }
            val earModeEnable: Boolean = PrefsUtil.getBoolean(this, "modelEar" + App.userId, false)
            if (earModeEnable) {
                earState = 2
                return
            } else if (proximitySensor == null || isPaused) {
                // 如果手机没有距离感应器或从后台回来
                isPaused = false
                return
            }
            val value = event?.values!![0]
            // Readings at or above maximumRange count as far and lower readings count as near, and
            // each change notifies once. For example, with maximumRange 5, a reading of 0 moves
            // the state to 2 and a later 5 moves it back to 0.
            if (value >= proximitySensor!!.maximumRange && earState != 0) {
                earState = 0
                onEarStateChanged(1)
            } else if (earState != 2) {
                if (value < proximitySensor!!.maximumRange) {
                    earState = 2
                    onEarStateChanged(2)
                }
            }
        } catch (e: Exception) {
        }
        isPaused = false
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onResume() {
        try {
            if (proximitySensor != null) { // 兼容没有距离感应器的手机
                mSensorManager.registerListener(
                    this, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            }
        } catch (e: Exception) {
        }
        super.onResume()
    }

    override fun onPause() {
        mSensorManager.unregisterListener(this)
        super.onPause()
        // Set after unregistering, so the first sensor event after the next resume is ignored.
        isPaused = true
    }
}
