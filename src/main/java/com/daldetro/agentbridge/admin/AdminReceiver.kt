package com.daldetro.agentbridge.admin

import android.app.admin.DeviceAdminReceiver

/** The device admin (force-lock policy): lets the accessibility guard lock the screen. */
class AdminReceiver : DeviceAdminReceiver()
