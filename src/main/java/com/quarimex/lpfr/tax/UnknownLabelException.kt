package com.quarimex.lpfr.tax

/** An item references a tax label that the current rate group does not define. */
class UnknownLabelException(val label: String) :
    Exception("Tax label $label is not in the current tax rate group")
