/*
 * Stateless no-op callback for dialogs whose cancel needs no action.
 */
package com.tnkfactory.ad.handler

object DialogCancelAction: () -> Unit {
    override operator fun invoke() {}
}
