/*
 * Notification listener service that declares no members and inherits all platform behavior.
 */
package com.velnetec.edu.mate.service;

import android.service.notification.NotificationListenerService;

public class EduNotificationService extends NotificationListenerService {
}
