package com.ixverix.stocktapandroid.ui.send

/**
 * Send-again forwards to sendAgain on the same view model instance it was built with.
 */
private class SuccessSendAgainReference(receiver: SendViewModel) : kotlin.jvm.functions.Function0<Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, SendViewModel::class.java, "sendAgain", "sendAgain()V", 0) {
    override fun invoke() = (this.receiver as SendViewModel).sendAgain()
}
