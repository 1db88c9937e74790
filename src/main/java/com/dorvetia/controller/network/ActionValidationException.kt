/*
 * Signals a rejected action as an IllegalArgumentException carrying a message.
 */
package com.dorvetia.controller.network

class ActionValidationException(message: String) : IllegalArgumentException(message)
