package com.quadelin.student.event;

/**
 * Event used to notify the app the user session has expired (a HTTP 401 (Unauthorized) error was received when accessing the web APIs).
 */
public class UnauthorizedError {
}
