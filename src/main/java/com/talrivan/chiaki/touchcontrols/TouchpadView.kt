package com.talrivan.chiaki.touchcontrols

import android.content.Context
import android.util.AttributeSet
import com.talrivan.chiaki.R

/** The touchpad: a touch presses the touchpad button. */
class TouchpadView(context: Context, attrs: AttributeSet?) : ButtonView(context, attrs, R.styleable.TouchpadView)
