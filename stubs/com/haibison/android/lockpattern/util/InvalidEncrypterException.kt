// Stand-in for android-lockpattern's InvalidEncrypterException (com.haibison.android.lockpattern, not served
// by any registry): the encrypter class named to the pattern screen can't be loaded or isn't an IEncrypter.
package com.haibison.android.lockpattern.util

class InvalidEncrypterException(cause: Throwable?) : RuntimeException(cause)
