package com.vallano.moment.module

/** Importance of the notification channel that createNotification registers. */
enum class NotificationImportance { HIGH, NORMAL, LOW }
