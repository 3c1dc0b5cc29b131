/*
 * Makes CommonSerializable another name for Java's Serializable, so implementing it makes a class
 * Java-serializable.
 */
package vet.inpulse.app.util

import java.io.Serializable

typealias CommonSerializable = Serializable
