/*
 * Lists cities with their 5G antenna state in item_city_antenna_5g rows, and passes each tapped
 * row's city to the onClickListener given at construction. Each row shows the city name with its
 * department code. A city whose total_antennas is zero shows the no-site text and hides the
 * antenna icon; any other count removes the text and shows the icon. The adapter keeps no state
 * beyond the list it was given.
 */
package io.m100.anfr.openbarres.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.rest.model.CityAntennas5G

class AdapterCityAntenna(val context: Context, private val cityAntennas: List<CityAntennas5G>, val onClickListener: (CityAntennas5G) -> Unit) :
    RecyclerView.Adapter<AdapterCityAntenna.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return cityAntennas.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_city_antenna_5g, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cityAntenna = cityAntennas[position]

        // With name Lyon and department code 69 the row reads "Lyon (69)".
        holder.itemView.findViewById<TextView>(R.id.textViewCity).text = "%s (%s)".format(cityAntenna.name, cityAntenna.department_code)
        // Only a count of exactly zero means no site. Each branch sets both views, so a recycled
        // row does not keep the other state.
        if(cityAntenna.total_antennas == 0) {
            holder.itemView.findViewById<TextView>(R.id.textViewCityAntennaNumber).text = context.getString(R.string.deployment_5g_no_site)
            holder.itemView.findViewById<TextView>(R.id.textViewCityAntennaNumber).show()
            holder.itemView.findViewById<AppCompatImageView>(R.id.appCompatImageViewAntenna5g).hide()
        } else {
            holder.itemView.findViewById<TextView>(R.id.textViewCityAntennaNumber).gone()
            holder.itemView.findViewById<AppCompatImageView>(R.id.appCompatImageViewAntenna5g).show()
        }

        // The listener is replaced on every bind and captures this row's item, so a recycled view
        // reports the city it now shows.
        holder.itemView.setOnClickListener { onClickListener(cityAntenna) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
