/*
 * Login screen for drivers. If a session already exists it goes straight to the main screen.
 * Otherwise it collects name, driver ID and password, pre-filling the first two from stored
 * values. A tap validates the input, locks the button and runs the backend login on a main-thread
 * coroutine. A response with a token and driver record is saved as the session before the main
 * screen opens.
 */
package com.dalsalin.wonegopayment

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalsalin.wonegopayment.config.AppConfig
import com.dalsalin.wonegopayment.network.BackendApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    /**
     * Main dispatcher lets the coroutine body update views and show toasts without switching
     * threads.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return after finish() is needed because finish() does not end onCreate; without it
        // the layout would still be inflated for a closing activity.
        if (AppConfig.isLoggedIn(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        
        setContentView(R.layout.activity_login)

        val etName = findViewById<EditText>(R.id.etLoginDriverName)
        val etId = findViewById<EditText>(R.id.etLoginDriverId)
        val etPass = findViewById<EditText>(R.id.etLoginPin)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        // Pre-fill if previously entered
        val savedName = AppConfig.getDriverName(this)
        val savedId = AppConfig.getDriverId(this)
        if (savedName.isNotBlank()) etName.setText(savedName)
        if (savedId.isNotBlank()) etId.setText(savedId)

        btnLogin.setOnClickListener {
            val driverName = etName.text.toString().trim()
            val driverId = etId.text.toString().trim()
            val password = etPass.text.toString().trim()

            if (driverName.isEmpty() || driverId.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Enter Name, Driver ID & Password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button stops a second tap from starting a parallel login while one is
            // pending.
            btnLogin.isEnabled = false
            btnLogin.text = "Signing in..."

            uiScope.launch {
                try {
                    val res = BackendApiClient.loginDriver(this@LoginActivity, driverName, driverId, password)
                    val token = res?.token
                    val driver = res?.driver
                    // All three checks must pass. A response with ok true but a blank token or
                    // null driver counts as a failure, as does a null response.
                    if (res?.ok == true && !token.isNullOrBlank() && driver != null) {
                        // Store token + fetched driver details
                        AppConfig.saveLoginSession(
                            this@LoginActivity,
                            token,
                            driver.driverId,
                            driver.driverName,
                            driver.vehicleNumber
                        )
                        Toast.makeText(this@LoginActivity, "Welcome, ${driver.driverName}!", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    } else {
                        // The fallback text covers both a null response and a response whose error
                        // is null.
                        val errMsg = res?.error ?: "Login failed (check connection)"
                        Toast.makeText(this@LoginActivity, errMsg, Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Runs on success and failure alike, so the button is restored however the
                    // request ends.
                    btnLogin.isEnabled = true
                    btnLogin.text = "Sign In to Wallet"
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A login still in flight is dropped with the screen, so it touches no destroyed views.
        uiScope.cancel()
    }
}
