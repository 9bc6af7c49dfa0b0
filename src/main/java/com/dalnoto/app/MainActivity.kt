package com.dalnoto.app

import reload.ReloadRunnable

import app.offline.BackPressCallback
import app.offline.BackgroundTaskRunner
import app.offline.BooleanResultCallback
import app.offline.CloudProbeTask
import app.offline.ConsoleLogChromeClient
import app.offline.MainActivityTask
import app.offline.MainWebViewClient
import app.offline.NavigationClickListener

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts

import base.MenuActivity

import net.HttpRequest

import http.HttpClient
import http.HttpClientBuilder
import http.HttpRequestBuilder

import java.util.concurrent.TimeUnit

import connection.HttpCall

import support.ConfigStore
import support.FontFileUtils

class MainActivity : MenuActivity() {

    lateinit var webView: WebView
    val handler = Handler(Looper.getMainLooper())
    var reloadScheduled = false
    private var kioskWarningShown = false
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), BooleanResultCallback())

    @JvmField var loadAttempts = INITIAL_STATE
    @JvmField var lastLoadAtMs = 0L
    @JvmField var loadFinished = false
    @JvmField var recoveryAttempts = 0

    val reloadIntervalMs = RELOAD_DELAY_MS
    @JvmField val loadRetryMax = LOAD_RETRY_MAX

    // Tarea periódica; se programa en onResume y se cancela en onPause.
    val reloadTask = ReloadRunnable(1, this)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ConfigStore.activationCode(this).isBlank()) {
            // The redirects are checked in a fixed order (activation, access data, the one-time
            // screen, then business network), and each one finishes and returns, so setContentView
            // and everything after it never run.
            startActivity(Intent(this, ActivacionActivity::class.java)); finish(); return
        }
        if (ConfigStore.loadCredentials(this) != null) {
            startActivity(Intent(this, DatosAccesoActivity::class.java)); finish(); return
        }

        // Pantalla "un paso más" hasta que se haya visto una vez.
        if (!ConfigStore.prefs(this).getBoolean("vio_un_paso_mas", false)) {
            startActivity(Intent(this, UnPasoMasActivity::class.java)); finish(); return
        }
        // Con huella de red disponible, se pide confirmar la red del negocio si nunca se
        // confirmó o si la huella guardada no coincide con la actual.
        val redActual = FontFileUtils.fingerprint(this)
        // A blank fingerprint never triggers the network screen.
        val cambioRed = if (redActual.isBlank()) false else run {
            val prefs = applicationContext.getSharedPreferences("dalnoto_config", Context.MODE_PRIVATE)
            !prefs.getBoolean("red_del_negocio_confirmada", false) ||
                prefs.getString("huella_red_del_negocio", "").orEmpty() != redActual
        }
        if (cambioRed) {
            startActivity(Intent(this, RedNegocioActivity::class.java)); finish(); return
        }

        setContentView(R.layout.activity_main)
        // Pantalla completa inmersiva (flags de systemUiVisibility).
        window.decorView.systemUiVisibility = 5894

        webView = findViewById(R.id.mainWebView)
        configureWebView(webView)

        // Se borran las cookies antes de cargar la página de login.
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        android.webkit.CookieManager.getInstance().flush()
        openLoginPage(this)

        // Etiqueta de versión.
        findViewById<android.widget.TextView>(R.id.appVersionTv)?.apply {
            text = "v0.8.13-beta"
            postDelayed(BackgroundTaskRunner(0, this), RELOAD_DELAY_MS)
        }

        webView.postDelayed(MainActivityTask(this, 1), 2500L)

        webView.postDelayed(MainActivityTask(this, 2), LOAD_RETRY_DELAY_MS)

        // Con token del agente de impresión: permiso de notificaciones y servicio de impresión.
        val prefs = applicationContext.getSharedPreferences("dalnoto_config", Context.MODE_PRIVATE)
        val token = prefs.getString("print_agent_token", "").orEmpty()
        if (token.isNotBlank()) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are
            // never asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ConfigStore.permissionState(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            webView.postDelayed(MainActivityTask(this, 4), 4000L)
            startForegroundService(Intent(this, PrintBridgeService::class.java))
        }

        // En modo servidor local se arranca el servicio del servidor local.
        val prefsCfg = applicationContext.getSharedPreferences("dalnoto_config", Context.MODE_PRIVATE)
        if (prefsCfg.getBoolean("modo_servidor_local", false)) {
            startForegroundService(Intent(this, ServidorLocalService::class.java))
        }

        findViewById<android.view.View>(R.id.btnConfigurarBridge).setOnClickListener(NavigationClickListener(this, 2))

        // Manejo de la tecla ATRÁS.
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
    }

    override fun onDestroy() {
        // onCreate can redirect and return before webView is assigned; without this guard, destroy
        // would throw UninitializedPropertyAccessException.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    // Pausar la tarea periódica mientras la pantalla NO es visible; se reanuda al volver.
    override fun onPause() {
        super.onPause()
        reloadScheduled = false
        handler.removeCallbacks(reloadTask)
    }

    override fun onResume() {
        super.onResume()
        // Si la WebView no tiene página cargada, se vuelve a cargar el login.
        if (::webView.isInitialized && webView.url.isNullOrBlank()) openLoginPage(this)
        // The flag keeps a second onResume from posting reloadTask twice; onPause clears it
        // together with removeCallbacks, so the two must stay paired.
        if (!reloadScheduled) { reloadScheduled = true; handler.postDelayed(reloadTask, reloadIntervalMs) }
        // Reclama el modo kiosco (lock task) si está habilitado y aún no está activo.
        val prefs = applicationContext.getSharedPreferences("dalnoto_config", Context.MODE_PRIVATE)
        // Kiosk mode defaults to on and is skipped only when explicitly disabled; a LOCK_TASK
        // state already in place is not requested again.
        if (prefs.getBoolean("kiosk_enabled", true) && !isKioskLocked()) {
            try {
                startLockTask()
                // The follow-up task is posted only when startLockTask did not throw.
                webView.postDelayed(MainActivityTask(this, 0), KEEPALIVE_JS_DELAY_MS)
            } catch (e: Exception) {
                Log.w("MainActivity", "startLockTask rechazado: ${e.message}")
                // The warning appears at most once per activity instance, even though every
                // onResume retries lock task.
                if (!kioskWarningShown) {
                    kioskWarningShown = true
                    Toast.makeText(this,
                        "Modo kiosco NO activo: habilita \"Anclaje de pantalla\" en los ajustes de seguridad del aparato.",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        view.webChromeClient = ConsoleLogChromeClient()
        view.webViewClient = MainWebViewClient(this)
    }

    /** IP del servidor local configurada; si falta y está activo el modo servidor local,
     *  el servidor de este mismo equipo; si no, cadena vacía. */
    fun getServerAddress(): String {
        val prefs = applicationContext.getSharedPreferences("dalnoto_config", Context.MODE_PRIVATE)
        val ip = prefs.getString("ip_servidor_local", "").orEmpty()
        if (ip.isNotBlank()) return ip
        // The loopback address is used only in local server mode when no IP is configured. An
        // empty result makes openLoginPage load server_url directly.
        return if (prefs.getBoolean("modo_servidor_local", false)) "127.0.0.1:8091" else ""
    }

    /** ¿El dispositivo está en modo kiosco (LOCK_TASK)? */
    fun isKioskLocked(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Both pinned and fully locked states count as locked, since only NONE returns false.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    companion object {
        const val INITIAL_STATE = 0
        private const val RELOAD_DELAY_MS = 8000L
        private const val LOAD_RETRY_DELAY_MS = 6000L
        private const val LOAD_RETRY_MAX = 2
        private const val KEEPALIVE_JS_DELAY_MS = 1500L

        // Sin servidor local se carga directamente el login de la URL configurada;
        // con servidor local, la carga la decide CloudProbeTask en otro hilo.
        private fun openLoginPage(ctx: MainActivity) {
            val prefs = ctx.applicationContext.getSharedPreferences("dalnoto_config", Context.MODE_PRIVATE)
            val base = prefs.getString("server_url", "").orEmpty()
            val serverIp = ctx.getServerAddress()
            if (serverIp.isBlank()) {
                ctx.webView.loadUrl("$base/login")
            } else {
                // The probe makes network calls, so it runs on its own thread rather than the UI
                // thread.
                Thread(CloudProbeTask(ctx, base, "/login", serverIp)).start()
            }
        }

        /** ¿Hay un servidor publicado en esa URL (responde como servidor)? Reintenta una
         *  vez tras 500 ms. */
        @JvmStatic fun serverResponds(resolvedUrl: String): Boolean {
            val builder = HttpClientBuilder()
            builder.connectTimeout(3L, TimeUnit.SECONDS)
            builder.readTimeout(3L, TimeUnit.SECONDS)
            val client = HttpClient(builder)
            val requestBuilder = HttpRequestBuilder()
            requestBuilder.url(resolvedUrl + "/login")
            requestBuilder.get()
            val request = requestBuilder.build()
            // At most two attempts. With 3 s connect and 3 s read timeouts, the worst case is
            // about 3+3, plus 0.5, plus 3+3 = 12.5 s of blocking, so the calling thread must not
            // be the main thread.
            if (servidorRespondio(client, request)) return true
            Thread.sleep(500)
            return servidorRespondio(client, request)
        }

        private fun servidorRespondio(client: HttpClient, request: HttpRequest): Boolean =
            try {
                // Any status from 200 to 399, redirects included, counts as a server answering;
                // `use` closes the response, and any exception such as a timeout or refused
                // connection becomes false instead of propagating.
                HttpCall(client, request).execute().use { it.code in 200..399 }
            } catch (e: Exception) {
                false
            }
    }
}
