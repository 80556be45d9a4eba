// Stand-in for android-lockpattern's IEncrypter (com.haibison.android.lockpattern, not served by any
// registry): the type an app-supplied pattern encrypter class must have.
package com.haibison.android.lockpattern.util

interface IEncrypter
