/*
 * Rebuilds many different Parcelable types through one Parcelable.Creator, with the integer kind
 * choosing which type is created. createFromParcel switches on kind. Some branches hand the whole
 * Parcel to the type's own Parcel constructor, and others create an instance and read its fields
 * one at a time. Parcel reads are positional, so each branch must read values in exactly the order
 * they were written. newArray uses the same kind numbering to allocate typed arrays. Any kind
 * outside 0 to 28, including negative values, falls through to ParcelableFallback in both methods.
 */
package parcel

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.c1_2
import androidx.fragment.app.g1_2
import androidx.fragment.app.x0_2
import androidx.versionedparcelable.ParcelImpl
import app.AppInfo
import app.HeaderItem
import app.ParcelableEmpty
import badge.BadgeSavedState
import com.google.android.material.datepicker.r_2
import entry.ParcelableBundle
import entry.ParcelableEntry
import entry.ParcelableFallback
import entry.ParcelableHolder
import index.ParcelableIndex
import intents.IntentResult
import intents.IntentSenderRequest
import item.ParcelableValue
import layout.ParcelableGroup
import layout.ParcelableSelection
import layout.ParcelableState
import offset.ParcelableOffset
import range.ParcelableRange
import range.ParcelableSeries
import update.PendingIntentHolder
import update.PendingIntentResult
import widget.ParcelableCounter
import widget.ParcelableToggle
import java.util.Locale

/**
 * kind is fixed at construction, so each instance serves as the creator for one type only; a kind
 * value means the same type in createFromParcel and in newArray.
 */
class ParcelableCreatorFactory(val kind: Int) : Parcelable.Creator<Any> {
    override fun createFromParcel(source: Parcel): Any {
        return when (kind) {
            0 -> ParcelImpl(source)
            1 -> androidx.fragment.app.b_2(source)
            2 -> androidx.fragment.app.c_2(source)
            // Reads a string and then an int into h and i; swapping these reads would misread
            // every later value in the parcel.
            3 -> {
                val info = x0_2()
                info.h = source.readString()
                info.i = source.readInt()
                info
            }
            4 -> {
                // l, m and n are first given null and empty lists, and the reads below then
                // replace them.
                val state = c1_2()
                state.l = null
                state.m = ArrayList()
                state.n = ArrayList()
                state.h = source.createStringArrayList()
                state.i = source.createStringArrayList()
                // The array and list reads below rely on the element types' own CREATORs, so the
                // bytes for those elements must follow those creators' formats.
                state.j = source.createTypedArray(androidx.fragment.app.b_2.CREATOR)
                state.k = source.readInt()
                state.l = source.readString()
                state.m = source.createStringArrayList()
                state.n = source.createTypedArrayList(androidx.fragment.app.c_2.CREATOR)
                state.o = source.createTypedArrayList(x0_2.CREATOR)
                state
            }
            5 -> g1_2(source)
            6 -> {
                // Four parcelables and an int are read in this order, but the constructor receives
                // bound third and the third r_2 fourth; changing either order would mix up the
                // arguments.
                val first = source.readParcelable<r_2>(r_2::class.java.classLoader)
                val second = source.readParcelable<r_2>(r_2::class.java.classLoader)
                val third = source.readParcelable<r_2>(r_2::class.java.classLoader)
                val bound = source.readParcelable<com.google.android.material.datepicker.d_2>(com.google.android.material.datepicker.d_2::class.java.classLoader)
                val value = source.readInt()
                com.google.android.material.datepicker.b_2(first, second, bound, third, value)
            }
            7 -> com.google.android.material.datepicker.d_2(
                source.readLong()
            )
            8 -> r_2.a(
                source.readInt(),
                source.readInt()
            )
            // A presence flag comes before the Intent: 0 yields a null Intent, and any other value
            // makes Intent.CREATOR read the Intent inline, for example flag 1 followed by the
            // Intent's own fields.
            9 -> IntentResult(
                source.readInt(),
                if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source)
            )
            // Kotlin evaluates arguments left to right, so the reads happen in argument order; a
            // null IntentSender throws NullPointerException at the !! operator.
            10 -> IntentSenderRequest(
                source.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
                source.readParcelable<Intent>(Intent::class.java.classLoader),
                source.readInt(),
                source.readInt()
            )
            11 -> {
                val state = ParcelableState()
                state.position = source.readInt()
                state.offset = source.readInt()
                // Booleans are stored as ints, and here only exactly 1 counts as true.
                state.fromEnd = source.readInt() == 1
                state
            }
            12 -> {
                val selection = ParcelableSelection()
                selection.position = source.readInt()
                selection.direction = source.readInt()
                selection.marked = source.readInt() == 1
                // The count is written before the array; a count of 0 or less leaves values unset,
                // and for a positive count readIntArray fills an array of that exact size.
                val count = source.readInt()
                if (count > 0) {
                    val values = IntArray(count)
                    selection.values = values
                    source.readIntArray(values)
                }
                selection
            }
            13 -> {
                val group = ParcelableGroup()
                // The layout is position, offset, two count-prefixed int arrays, three flags and
                // then a list. For example, firstCount 2 creates an IntArray(2) and reads two ints
                // into it.
                group.position = source.readInt()
                group.offset = source.readInt()
                val firstCount = source.readInt()
                group.firstCount = firstCount
                if (firstCount > 0) {
                    val firstValues = IntArray(firstCount)
                    group.firstValues = firstValues
                    source.readIntArray(firstValues)
                }
                val secondCount = source.readInt()
                group.secondCount = secondCount
                if (secondCount > 0) {
                    val secondValues = IntArray(secondCount)
                    group.secondValues = secondValues
                    source.readIntArray(secondValues)
                }
                group.reverse = source.readInt() == 1
                group.fromEnd = source.readInt() == 1
                group.resolved = source.readInt() == 1
                // ParcelableSelection's class loader is used so the list elements can be resolved
                // when they are rebuilt.
                group.selections = source.readArrayList(ParcelableSelection::class.java.classLoader)
                group
            }
            14 -> {
                // Defaults are set here first, and every one of them is then replaced by the reads
                // that follow.
                val state = BadgeSavedState(0)
                state.alpha = 255
                state.number = -2
                state.maxCharacters = -2
                state.maxNumber = -2
                state.visible = true
                state.resId = source.readInt()
                // readSerializable returns a boxed value; the cast to Int? keeps a null that was
                // written as null, and a value of another type throws ClassCastException.
                state.backgroundColor = source.readSerializable() as Int?
                state.textColor = source.readSerializable() as Int?
                state.textAppearance = source.readSerializable() as Int?
                state.shapeAppearance = source.readSerializable() as Int?
                state.shapeOverlay = source.readSerializable() as Int?
                state.labelShapeAppearance = source.readSerializable() as Int?
                state.labelShapeOverlay = source.readSerializable() as Int?
                state.alpha = source.readInt()
                // The plain reads below are interleaved with the serializable ones, so their order
                // has to match the writer exactly.
                state.text = source.readString()
                state.number = source.readInt()
                state.maxCharacters = source.readInt()
                state.maxNumber = source.readInt()
                state.description = source.readString()
                state.numberlessDescription = source.readString()
                state.pluralsResId = source.readInt()
                // The same nullable pattern covers the gravity and offset values, then visible,
                // locale, autoAdjust and maxWidth, each in a fixed order.
                state.gravity = source.readSerializable() as Int?
                state.horizontalOffset = source.readSerializable() as Int?
                state.verticalOffset = source.readSerializable() as Int?
                state.textHorizontalOffset = source.readSerializable() as Int?
                state.textVerticalOffset = source.readSerializable() as Int?
                state.additionalHorizontalOffset = source.readSerializable() as Int?
                state.additionalVerticalOffset = source.readSerializable() as Int?
                state.largeFontVerticalOffset = source.readSerializable() as Int?
                state.labelHorizontalOffset = source.readSerializable() as Int?
                state.labelVerticalOffset = source.readSerializable() as Int?
                state.visible = source.readSerializable() as Boolean?
                state.locale = source.readSerializable() as Locale?
                state.autoAdjust = source.readSerializable() as Boolean?
                state.maxWidth = source.readSerializable() as Int?
                state
            }
            15 -> ParcelableSeries(source)
            16 -> ParcelableRange(source)
            17 -> {
                val counter = ParcelableCounter()
                counter.count = source.readInt()
                counter
            }
            18 -> {
                // The constructor reads its own part of the parcel first, and the single byte that
                // follows sets checked, with any nonzero value meaning true.
                val toggle = ParcelableToggle(source)
                toggle.checked = source.readByte().toInt() != 0
                toggle
            }
            19 -> {
                val holder = ParcelableValue(source)
                // readValue reads a typed value that can be null, and the result is cast to Int?.
                holder.value = source.readValue(ParcelableValue::class.java.classLoader) as Int?
                holder
            }
            20 -> {
                val packageName = source.readString()
                val appName = source.readString()
                // Unlike kind 11, any nonzero int counts as true here, so both 1 and 5 set locked.
                val locked = source.readInt() != 0
                val checked = source.readInt() != 0
                AppInfo(packageName, appName, locked, checked)
            }
            21 -> {
                val first = source.readInt()
                val second = source.readInt()
                HeaderItem(first, second)
            }
            22 -> {
                // This int is read and thrown away so the parcel position moves past it;
                // ParcelableEmpty stores nothing.
                source.readInt()
                ParcelableEmpty()
            }
            23 -> {
                // The constructor reads its part first, and then the index int is read.
                val indexState = ParcelableIndex(source)
                indexState.index = source.readInt()
                indexState
            }
            24 -> ParcelableOffset(source)
            25 -> {
                // The PendingIntent is read with PendingIntentHolder's class loader and is
                // followed by an int flag that sets handled.
                val intent = source.readParcelable<PendingIntent>(PendingIntentHolder::class.java.classLoader)
                val handled = source.readInt() != 0
                PendingIntentResult(intent, handled)
            }
            26 -> ParcelableEntry(source)
            27 -> ParcelableBundle(source)
            28 -> ParcelableHolder(source)
            else -> ParcelableFallback(source)
        }
    }

    /**
     * Returns an array of the requested size filled with nulls, using the element type that this
     * kind maps to.
     */
    override fun newArray(size: Int): Array<out Any?> {
        return when (kind) {
            0 -> arrayOfNulls<ParcelImpl?>(size)
            1 -> arrayOfNulls<androidx.fragment.app.b_2?>(size)
            2 -> arrayOfNulls<androidx.fragment.app.c_2?>(size)
            3 -> arrayOfNulls<x0_2?>(size)
            4 -> arrayOfNulls<c1_2?>(size)
            5 -> arrayOfNulls<g1_2?>(size)
            6 -> arrayOfNulls<com.google.android.material.datepicker.b_2?>(size)
            7 -> arrayOfNulls<com.google.android.material.datepicker.d_2?>(size)
            8 -> arrayOfNulls<r_2?>(size)
            9 -> arrayOfNulls<IntentResult?>(size)
            10 -> arrayOfNulls<IntentSenderRequest?>(size)
            11 -> arrayOfNulls<ParcelableState?>(size)
            12 -> arrayOfNulls<ParcelableSelection?>(size)
            13 -> arrayOfNulls<ParcelableGroup?>(size)
            14 -> arrayOfNulls<BadgeSavedState?>(size)
            15 -> arrayOfNulls<ParcelableSeries?>(size)
            16 -> arrayOfNulls<ParcelableRange?>(size)
            17 -> arrayOfNulls<ParcelableCounter?>(size)
            18 -> arrayOfNulls<ParcelableToggle?>(size)
            19 -> arrayOfNulls<ParcelableValue?>(size)
            20 -> arrayOfNulls<AppInfo?>(size)
            21 -> arrayOfNulls<HeaderItem?>(size)
            22 -> arrayOfNulls<ParcelableEmpty?>(size)
            23 -> arrayOfNulls<ParcelableIndex?>(size)
            24 -> arrayOfNulls<ParcelableOffset?>(size)
            25 -> arrayOfNulls<PendingIntentHolder?>(size)
            26 -> arrayOfNulls<ParcelableEntry?>(size)
            27 -> arrayOfNulls<ParcelableBundle?>(size)
            28 -> arrayOfNulls<ParcelableHolder?>(size)
            else -> arrayOfNulls<ParcelableFallback?>(size)
        }
    }
}
