/*
 * Empty marker class with no fields or methods; only its type carries meaning.
 */
package com.quadelin.student.event;

public class MegaphoneNotificationAvailable {
}
