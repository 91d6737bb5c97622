// Stand-in for the ad SDK around com.tnkfactory.ad.handler (not served by any registry): an
// error with its code.
package com.tnkfactory.ad

class TnkError(val code: Int, val message: String?, val cause: Throwable?)
