/*
 * Fills the weather card's layout from the fragment's arguments: the title lines, the current
 * temperature, the description and the icon from image_url, with the high and low passed into the
 * weather_high_low string. Forecast days arrive as a parcelable list of
 * DisplayCard.CardWeatherForecast. Each day becomes a white TextView appended under the
 * weather_forecast layout, in list order.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.data.DisplayCard;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Weather card: place and date, current temperature and condition with its icon, today's high and
 * low, and one row per forecast day.
 */
public class WeatherTemplateFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5894);
        View view = inflater.inflate(R.layout.weather_template, container, false);
        Bundle arguments = getArguments();
        ((TextView) view.findViewById(R.id.weather_mainTitle)).setText(arguments.getString("main_title"));
        ((TextView) view.findViewById(R.id.weather_subTitle)).setText(arguments.getString("sub_title"));
        ((TextView) view.findViewById(R.id.weather_current)).setText(arguments.getString("current_weather"));
        ((TextView) view.findViewById(R.id.weather_description)).setText(arguments.getString("description"));
        ((TextView) view.findViewById(R.id.weather_high_low)).setText(getString(R.string.weather_high_low,
                arguments.getString("high_temperature"), arguments.getString("low_temperature")));
        // An empty or missing icon URL skips loading and leaves the icon view as inflated.
        String imageUrl = arguments.getString("image_url");
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl).into((ImageView) view.findViewById(R.id.weather_icon));
        }
        LinearLayout forecastLayout = (LinearLayout) view.findViewById(R.id.weather_forecast);
        // Rows are added to the freshly inflated layout, so recreating the view does not duplicate
        // them. A missing list adds no rows.
        ArrayList<DisplayCard.CardWeatherForecast> forecasts = arguments.getParcelableArrayList("forecast_list");
        if (forecasts != null) {
            for (DisplayCard.CardWeatherForecast forecast : forecasts) {
                // Rows are created in code with the activity's context; only their text colour and
                // text are set.
                TextView row = new TextView(getActivity());
                row.setTextColor(Color.WHITE);
                // The weather_forecast_row string receives the day, high and low, in that order.
                row.setText(getString(R.string.weather_forecast_row, forecast.getDay(),
                        forecast.getHighTemperature(), forecast.getLowTemperature()));
                forecastLayout.addView(row);
            }
        }
        return view;
    }
}
