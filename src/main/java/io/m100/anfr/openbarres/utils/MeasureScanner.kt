/*
 * Polls the phone's cell radio state while permissions allow and publishes results on shared event
 * streams. It sends one best radio measure every UPDATE_TIME milliseconds, and, while location is
 * on, a list of detailed measures for each location fix. start caches the latest service state and
 * display info from listeners in fields that the polling pipelines read. It also registers a
 * location-mode receiver and then calls scanMeasureConstantly, which rebuilds the pipelines
 * whenever the permission or location flags change. stop clears the subscriptions and shuts down
 * the single-thread executor that start created for the cell-info queries.
 */
package io.m100.anfr.openbarres.utils

import android.content.Context
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.telephony.ServiceState
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import fr.velnerel.rxtools.ext.fromIO
import io.m100.anfr.openbarres.connected
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.ext.getNetworkOperatorNameCompat
import io.m100.anfr.openbarres.model.WSMeasure
import io.m100.anfr.openbarres.service.BrodcastReceiverLocationState
import io.m100.anfr.openbarres.stateString
import io.m100.anfr.openbarres.telephony.CellInfoData
import io.m100.anfr.openbarres.telephony.GPSInfo
import io.m100.anfr.openbarres.telephony.RadioMeasure
import io.m100.anfr.openbarres.telephony.cellInfoDataFromLocation
import io.m100.anfr.openbarres.telephony.listenDisplayInfo
import io.m100.anfr.openbarres.telephony.listenServiceState
import io.m100.anfr.openbarres.telephony.networkClass
import io.m100.anfr.openbarres.telephony.networkTypeText
import io.m100.anfr.openbarres.telephony.overrideNetworkTypeText
import io.m100.anfr.openbarres.telephony.typeAllocationCodeCompat
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Runs one scanning session at a time, because the running flag turns repeated start or stop calls
 * into no-ops.
 */
class MeasureScanner(val context: Context) {

    /**
     * Registered in start for location mode changes and unregistered in stop, so the two calls
     * must stay paired or the unregister throws.
     */
    val broadcastReceiver = BrodcastReceiverLocationState()

    /**
     * A new executor is created on each start because stop shuts it down and a shut-down executor
     * cannot accept tasks again.
     */
    private lateinit var executor: ExecutorService
    private var running = false

    /**
     * These fields hold the latest values pushed by the listeners and are read at each poll. They
     * stay null until the first update and are not reset by stop.
     */
    private var serviceState: ServiceState? = null
    private var displayInfo: TelephonyDisplayInfo? = null

    /**
     * Owns the service-state and display-info listener subscriptions.
     */
    private val disposables = CompositeDisposable()
    /**
     * Holds only the current merged pipeline, so it can be replaced on each flag change without
     * dropping the combineLatest subscription.
     */
    private val serviceDisposables = CompositeDisposable()
    /**
     * Holds the combineLatest subscription and also the current pipeline, so clearing this set
     * alone stops everything.
     */
    private val permissionDisposables = CompositeDisposable()

    /**
     * With a null telephonyManager no listeners are attached, but scanning still starts, since
     * scanMeasureConstantly fetches its own TelephonyManager.
     */
    fun start(telephonyManager: TelephonyManager?) {
        if (!running) {
            running = true


            // Cell-info queries from both pipelines share this one thread.
            executor = Executors.newFixedThreadPool(1)

            Timber.d("start measure scanning")

            //XXX: Listen event radio
            telephonyManager
                ?.listenServiceState
                ?.subscribe({serviceState = it}, {Timber.e(it)})
                ?.addTo(disposables)

            // Display info feeds the 5G-aware cell query and the network type text of each
            // measure.
            telephonyManager
                ?.listenDisplayInfo
                ?.subscribe({displayInfo = it}, {Timber.e(it)})
                ?.addTo(disposables)

            //XXX: Enregistrement de l'état du GPS
            context.registerReceiver(broadcastReceiver, IntentFilter(LocationManager.MODE_CHANGED_ACTION))

            // Must run after the executor is created, because the pipelines pass it to
            // cellInfoDataFromLocation.
            scanMeasureConstantly()
        }
    }

    fun stop() {
        if (running) {
            running = false
            Timber.d("stop measure scanning")

            context.unregisterReceiver(broadcastReceiver)

            disposables.clear()
            permissionDisposables.clear()

            // shutdown lets queued queries finish but rejects new ones, so it comes after the
            // pipelines are disposed.
            executor.shutdown()
        }
    }

    fun scanMeasureConstantly() {

        // Clearing first makes a second call replace the earlier subscription instead of stacking
        // another one.
        permissionDisposables.clear()

        // combineLatest waits until all three events have emitted once, then fires on every
        // change. For example, telephony and geoloc granted with location off gives only the radio
        // pipeline, and turning location on then adds the WSMeasure pipeline.
        Observables.combineLatest(
            Events.eventPermissionTelephony,
            Events.eventPermissionGeoloc,
            Events.eventLocationIsEnable
        )
            .subscribe({ (permissionTelephony, permissionGeoloc, locationIsEnable) ->
                serviceDisposables.clear()

                // Without telephony permission nothing is rebuilt, so the pipeline cleared just
                // above stays off.
                if (permissionTelephony) {
                    val telephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                    // The list stays empty when geoloc is denied, and merging an empty list
                    // completes at once.
                    val completableList: MutableList<Completable> = mutableListOf()

                    if (permissionGeoloc) {
                        // The initial delay of 0 makes the first poll immediate.
                        val obs =
                            Observable.interval(0L, UPDATE_TIME, TimeUnit.MILLISECONDS)
                                .flatMap {
                                    // XXX: Measure between 5G and other technologies
                                    val cellInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        // TelephonyDisplayInfo exists only from API 30, so older
                                        // versions pass null.
                                        telephonyManager.cellInfoDataFromLocation(executor, displayInfo)
                                    } else {
                                        telephonyManager.cellInfoDataFromLocation(executor, null)
                                    }

                                    // Sorting true before false puts 5G cells first, and the sort
                                    // is stable, so other cells keep their order. For example, an
                                    // LTE cell and a 5G cell, both registered and shown in trip,
                                    // yield the 5G cell.
                                    cellInfoList.map { list ->
                                        list
                                            .sortedByDescending { it.is5G }
                                            .firstOrNull { it.showInTrip && it.isRegistered }
                                            ?.let { infoData ->
                                                Timber.d("Info CellInfoData mesure dbm=${infoData.dbm} is5G=${infoData.is5G} radio = ${infoData.radio}")

                                                // A 5G cell is labelled "5G"; otherwise the type
                                                // comes from the manager's networkClass.
                                                RadioMeasure.fromTelephonyManager(
                                                    cellInfoData = infoData,
                                                    operatorName = context.getNetworkOperatorNameCompat(),
                                                    type = if (infoData.is5G) "5G" else telephonyManager.networkClass,
                                                    displayInfo = displayInfo
                                                )
                                            } ?: RadioMeasure()
                                    }.toObservable()
                                }
                                .doOnNext { measure ->
                                    Timber.d("Infos radio mesure dbm=${measure.dbm} is5G=${measure.is5G_NSA()} radio = ${measure.radio} overrideType = ${measure.overrideType} type = ${measure.type}")

                                    // Only measures with all five fields set are published; the
                                    // others are just logged.
                                    measure.takeIf {
                                        it.type != null
                                            && it.radio != null
                                            && it.overrideType != null
                                            && it.operatorName != null
                                            && it.dbm != null
                                    }?.let {
                                        Events.newRadioMeasureEvent.onNext(it)
                                    }
                                }
                                .retryWhen { errors ->
                                    errors.delay(UPDATE_TIME, TimeUnit.MILLISECONDS)
                                }
                                .ignoreElements()

                        // The retryWhen above resubscribes UPDATE_TIME ms after an error, which
                        // restarts the interval so one failed query does not end polling.
                        // ignoreElements keeps only termination.
                        completableList.add(obs)
                        // retry() resubscribes at once, with no limit, after any error.
                        if (locationIsEnable) {
                            val measureObs =
                                getMeasureObs(executor)
                                    .doOnNext { Events.newWSMeasureEvent.onNext(it) }
                                    .retry()
                                    .ignoreElements()
                            completableList.add(measureObs)
                        }
                    }

                    // The same Disposable goes into both sets, so either a flag change or stop
                    // disposes it.
                    Completable
                        .merge(completableList)
                        .subscribe({}, { Timber.e(it) })
                        .addTo(serviceDisposables)
                        .addTo(permissionDisposables)
                }
            }, { Timber.e(it) })
            .addTo(permissionDisposables)
    }

    /**
     * Pairs each location fix with the latest GPS info and emits one WSMeasure per registered cell
     * found at that moment.
     */
    private fun getMeasureObs(executor: Executor): Observable<List<WSMeasure>> {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val locationObs = getUpdateLocation(context).fromIO()
        // withLatestFrom drops locations that arrive before the other stream emits, so an empty
        // GPSInfo is seeded to keep the first fix.
        val gpsInfoObs = getGpsInfo(context).startWith(GPSInfo())

        // flatMap runs a cell query for each fix, and lists from overlapping queries may arrive
        // out of order.
        return locationObs.withLatestFrom(gpsInfoObs) { location: Location, gpsInfo: GPSInfo ->
            location to gpsInfo
        }.flatMap { (location: Location, gpsInfo: GPSInfo) ->
            // XXX: Measure between 5G and other technologies
            val cellInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                telephonyManager.cellInfoDataFromLocation(executor, displayInfo)
            } else {
                telephonyManager.cellInfoDataFromLocation(executor, null)
            }

            cellInfoList
                .map {
                    // Unlike the radio pipeline, this keeps every registered cell and does not
                    // filter on showInTrip, which is instead copied into the measure.
                    it.filter { cellInfoData -> cellInfoData.isRegistered }
                    .map { cellInfoData ->
                        generateWSMeasure(
                            location = location,
                            gpsInfo = gpsInfo,
                            typeAllocationCode = telephonyManager.typeAllocationCodeCompat,
                            networkClass = if (cellInfoData.is5G) "5G" else telephonyManager.networkClass,
                            cellInfoData = cellInfoData,
                            serviceState = serviceState,
                            displayInfo = displayInfo
                        )
                    }
                }
                .toObservable()
        }
    }

    /**
     * Turns one cell reading into a WSMeasure of strings, using "---" for absent optional values.
     */
    private fun generateWSMeasure(
        location: Location,
        gpsInfo: GPSInfo,
        typeAllocationCode: String,
        networkClass: String,
        cellInfoData: CellInfoData,
        serviceState: ServiceState?,
        displayInfo: TelephonyDisplayInfo?
    ): WSMeasure {
        // Epoch milliseconds at build time, not the time of the location fix.
        val date = System.currentTimeMillis().toString()
        val latitudeStr = location.latitude.toString()
        val longitudeStr = location.longitude.toString()
        val accuracyStr = location.accuracy.toString()
        val locationType = location.provider
        val radioUsed = cellInfoData.radio
        val cidStr = cellInfoData.cid.toString()
        val lacStr = cellInfoData.lac.toString()
        val mccStr = cellInfoData.mcc
        val mncStr = cellInfoData.mnc
        // Gives "nul" for no reading and "999" when isDbmValueInRange rejects the value; for
        // example, -95 in range becomes "-95".
        val dbmStr = cellInfoData.dbm?.let { if (isDbmValueInRange(it)) it.toString() else "999" } ?: "nul"
        val satUsedStr = gpsInfo.num?.toString() ?: "---"
        val satSNRStr = gpsInfo.snr?.toString() ?: "---"
        val deviceManufacturer = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val os = "android"
        val userAgentStr = UserAgentUtils.getUserAgentValue(context)
        val sdkVersionStr = Build.VERSION.SDK_INT.toString()
        // Blank when no service state has arrived yet.
        val state = serviceState?.stateString.orEmpty()
        val androidVersion = Build.VERSION.RELEASE
        // Reports "no" when the service state is missing or not connected.
        val registered = (if (serviceState?.connected == true) "yes" else "no")

        val arfcnStr = cellInfoData.arfcn?.toString() ?: "---"
        val bsicStr = cellInfoData.bsic?.toString() ?: "---"

        val ber = cellInfoData.ber ?: "---"

        val psc = cellInfoData.psc?.toString() ?: "---"
        val uarfcn = cellInfoData.uarfcn?.toString() ?: "---"

        val pci = cellInfoData.pci?.toString() ?: "---"
        val tac = cellInfoData.tac?.toString() ?: "---"
        val earfcnStr = cellInfoData.earfcn?.toString() ?: "---"
        val rsrqStr = cellInfoData.rsrq?.toString() ?: "---"
        val rssnrStr = cellInfoData.rssnr?.toString() ?: "---"
        val cqiStr = cellInfoData.cqi?.toString() ?: "---"

        val ecNo = cellInfoData.ecNo?.toString() ?: "---"

        val ssSinr = cellInfoData.ssSinr?.toString() ?: "---"
        val ssRsrq = cellInfoData.ssRsrq?.toString() ?: "---"
        val ssRsrp = cellInfoData.ssRsrp?.toString() ?: "---"
        val csiSinr = cellInfoData.csiSinr?.toString() ?: "---"
        val csiRsrq = cellInfoData.csiRsrq?.toString() ?: "---"
        val csiRsrp = cellInfoData.csiRsrp?.toString() ?: "---"
        val nrArfcnStr = cellInfoData.nrArfcn?.toString() ?: "---"
        val bandTableStr = cellInfoData.bandTable

        // Both texts fall back to "NotSupported" when no display info has arrived.
        val networkStr = displayInfo?.networkTypeText ?: "NotSupported"
        val overrideStr = displayInfo?.overrideNetworkTypeText ?: "NotSupported"

        val cellConnectionStatus = cellInfoData.cellConnectionStatus

        val nci = cellInfoData.nci?.toString() ?: "---"
        // contentToString renders the band array in a form like "[1, 3]".
        val band = cellInfoData.bands?.contentToString() ?: "---"
        // Unlike the other optional fields, this stays null when absent instead of becoming "---".
        val additionalPlmns = cellInfoData.additionalPlmns?.joinToString(",")

        val isRegistered = cellInfoData.isRegistered.toString()

        // The operator name is read fresh for each measure.
        val operatorName = context.getNetworkOperatorNameCompat()

        val showInTrip = cellInfoData.showInTrip

        // Arguments are positional and most are Strings, so their order must match the WSMeasure
        // constructor exactly; a swap still compiles.
        return WSMeasure(
            date,
            latitudeStr,
            longitudeStr,
            accuracyStr,
            locationType,
            networkStr,
            overrideStr,
            typeAllocationCode,
            radioUsed,
            cellConnectionStatus,
            networkClass,
            cidStr,
            mccStr,
            mncStr,
            lacStr,
            dbmStr,
            satUsedStr,
            satSNRStr,
            deviceManufacturer,
            deviceModel,
            os,
            userAgentStr,
            sdkVersionStr,
            state,
            androidVersion,
            registered,
            arfcnStr,
            bsicStr,
            psc,
            uarfcn,
            pci,
            ecNo,
            tac,
            earfcnStr,
            rsrqStr,
            rssnrStr,
            cqiStr,
            nrArfcnStr,
            nci,
            band,
            additionalPlmns,
            ssSinr,
            ssRsrq,
            ssRsrp,
            csiSinr,
            csiRsrq,
            csiRsrp,
            isRegistered,
            bandTableStr,
            operatorName,
            ber,
            showInTrip
        )
    }
}
