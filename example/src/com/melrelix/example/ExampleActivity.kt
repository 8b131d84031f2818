package com.melrelix.example

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/** The example app's one screen: a column that the ads it loads are added to. */
class ExampleActivity : AppCompatActivity() {
    lateinit var column: LinearLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(column)
    }
}
