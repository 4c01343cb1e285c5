/*
 * Render-template item for a weather card. Besides the inherited title and skill icon, it holds
 * the current conditions as text and as an icon, a description, high and low temperatures, and a
 * list of forecast entries. Every value is stored once in the constructor and returned unchanged
 * by its getter, with no validation.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import com.jalbebex.framework.voice.alexa.data.DisplayCard;

import java.util.ArrayList;

public class AvsWeatherTemplateItem extends AvsRenderTemplateItem {
    String currentWeather;
    DisplayCard.CardImageStructure currentWeatherIcon;
    String description;
    DisplayCard.CardWeatherTemparature highTemperature;
    ArrayList<DisplayCard.CardWeatherForecast> listWeatherForecast;
    DisplayCard.CardWeatherTemparature lowTemperature;

    /**
     * The argument order differs from the field order: the current weather and description come
     * before the icon, and the high temperature comes before the low. Swapping the two temperature
     * arguments would still compile but invert them.
     */
    public AvsWeatherTemplateItem(String token, String dialogReqId, DisplayCard.CardTitle title, DisplayCard.CardImageStructure skillIcon, String currentWeather, String description, DisplayCard.CardImageStructure currentWeatherIcon, DisplayCard.CardWeatherTemparature highTemperature, DisplayCard.CardWeatherTemparature lowTemperature, ArrayList<DisplayCard.CardWeatherForecast> listWeatherForecast) {
        super(token, dialogReqId, title, skillIcon);
        this.currentWeather = currentWeather;
        this.description = description;
        this.currentWeatherIcon = currentWeatherIcon;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.listWeatherForecast = listWeatherForecast;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCurrentWeather() {
        return this.currentWeather;
    }

    public DisplayCard.CardImageStructure getCurrentWeatherIcon() {
        return this.currentWeatherIcon;
    }

    public DisplayCard.CardWeatherTemparature getHighTemperature() {
        return this.highTemperature;
    }

    public DisplayCard.CardWeatherTemparature getLowTemperature() {
        return this.lowTemperature;
    }

    /**
     * Returns the stored forecast list reference itself, or null if null was passed in.
     */
    public ArrayList<DisplayCard.CardWeatherForecast> getListWeatherForecast() {
        return this.listWeatherForecast;
    }
}
