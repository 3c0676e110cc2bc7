/*
 * Binds a list of trips to RecyclerView rows: each row shows an icon chosen by trip type, the trip
 * name, a date line, and a count of the measures flagged for display. A tap on a row hands that
 * trip to the callback given at construction. The adapter never changes the list it is given, so
 * the item count follows that list's size.
 */
package io.m100.anfr.openbarres.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.model.TypeTrip
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class AdapterTrips(val context: Context, val trips: List<Trip>, val onClickListener: (Trip) -> Unit) :
    RecyclerView.Adapter<AdapterTrips.ViewHolderTrip>() {

    class ViewHolderTrip(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * Both formatters use the device's default locale and time zone and are shared by every row
     * the adapter binds.
     */
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private val sdfHours = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderTrip {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.item_list_trip, parent, false)
        return ViewHolderTrip(v)
    }

    override fun getItemCount(): Int {
        return trips.size
    }

    override fun onBindViewHolder(holder: ViewHolderTrip, position: Int) {
        val trip = trips[position]

        // Only TypeTrip.free gets the play icon; every other type falls through to the chrono
        // icon.
        if (trip.type == TypeTrip.free) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewTripsType).setImageResource(R.drawable.play_resgen)
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewTripsType).setImageResource(R.drawable.chrono_resgen)
        }

        holder.itemView.findViewById<AppCompatTextView>(R.id.textViewTripName).text = trip.name
        // Dates are stored in seconds and converted to milliseconds before formatting, so a
        // startDate of 90 is formatted as 90000 ms. An endDate of 0 marks a trip with no end,
        // which selects the shorter format that omits the end time.
        holder.itemView.findViewById<AppCompatTextView>(R.id.textViewDate).text =
            if (trip.endDate != 0L) {
                holder.itemView.context.getString(
                    R.string.parcours_date_format,
                    sdf.format(TimeUnit.SECONDS.toMillis(trip.startDate)),
                    sdfHours.format(TimeUnit.SECONDS.toMillis(trip.startDate)),
                    trip.endDate.takeIf { it != 0L }?.let { sdfHours.format(TimeUnit.SECONDS.toMillis(trip.endDate)) } ?: "-"
                )
            } else {
                holder.itemView.context.getString(
                    R.string.parcours_date_no_end_format,
                    sdf.format(TimeUnit.SECONDS.toMillis(trip.startDate)),
                    sdfHours.format(TimeUnit.SECONDS.toMillis(trip.startDate))
                )
            }

        // Only measures with show_in_trip set are counted: three measures with one hidden shows 2.
        val nbMeasure = trip.measures.filter { it.show_in_trip }.size
        holder.itemView.findViewById<AppCompatTextView>(R.id.textViewNbMeasures).text = nbMeasure.toString()

        // The label is chosen by the same count, so the plural form matches the number shown
        // beside it.
        holder.itemView.findViewById<AppCompatTextView>(R.id.textViewMesures).text = context.resources.getQuantityString(R.plurals.plurals_measure, nbMeasure)

        holder.itemView.setOnClickListener {
            onClickListener(trip)
        }
    }
}
