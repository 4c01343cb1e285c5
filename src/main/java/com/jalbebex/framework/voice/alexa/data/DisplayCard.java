/*
 * Holds the parts of a display card as nested Parcelable classes, so that they can be written to
 * an Android Parcel and rebuilt from one. Each class writes its fields in writeToParcel, and its
 * Parcel constructor reads them back in the same order; its CREATOR calls that constructor. Images
 * are nested: CardImageStructure carries a typed list of CardImageSource, and the provider,
 * content, temperature and forecast classes embed a CardImageStructure through writeParcelable and
 * readParcelable. Fields are package-private and read through getters, and every nested
 * constructor shown takes a Parcel.
 */
package com.jalbebex.framework.voice.alexa.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DisplayCard {

    /**
     * One variant of an image: a URL, a URL for dark backgrounds, and a size string, written as
     * three strings in that order.
     */
    public static class CardImageSource implements Parcelable {
        String url;
        String darkBackgroundUrl;
        String size;

        public String getUrl() {
            return url;
        }

        public String getDarkBackgroundUrl() {
            return darkBackgroundUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(url);
            parcel.writeString(darkBackgroundUrl);
            parcel.writeString(size);
        }

        /**
         * Used both when a Parcel reads this class directly and by CardImageStructure's
         * readTypedList to rebuild each source in its list.
         */
        public static Creator<CardImageSource> CREATOR = new Creator<CardImageSource>() {
            @Override
            public CardImageSource createFromParcel(Parcel parcel) {
                return new CardImageSource(parcel);
            }

            @Override
            public CardImageSource[] newArray(int i) {
                return new CardImageSource[i];
            }
        };

        /**
         * The reads must match the write order exactly, because Parcel strings carry no field
         * names. Swapping two reads would silently put the url into darkBackgroundUrl.
         */
        private CardImageSource(Parcel parcel) {
            url = parcel.readString();
            darkBackgroundUrl = parcel.readString();
            size = parcel.readString();
        }
    }

    /**
     * An image described by one text plus a list of sources. The list is created where the field
     * is declared, so the Parcel constructor has a list to fill and getSources never returns null.
     */
    public static class CardImageStructure implements Parcelable {
        String contentDescription;
        ArrayList<CardImageSource> sources = new ArrayList<>();

        public ArrayList<CardImageSource> getSources() {
            return sources;
        }

        private CardImageStructure(Parcel parcel) {
            contentDescription = parcel.readString();
            // Field initializers run before the constructor body, so the list already exists here;
            // readTypedList fills it in place, and each element is built by
            // CardImageSource.CREATOR.
            parcel.readTypedList(getSources(), CardImageSource.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(contentDescription);
            // writeTypedList writes the element count and then each source through its own
            // writeToParcel, which is the layout readTypedList expects in the constructor.
            parcel.writeTypedList(sources);
        }

        public static final Creator<CardImageStructure> CREATOR = new Creator<CardImageStructure>() {
            @Override
            public CardImageStructure createFromParcel(Parcel parcel) {
                return new CardImageStructure(parcel);
            }

            @Override
            public CardImageStructure[] newArray(int i) {
                return new CardImageStructure[i];
            }
        };

    }

    /**
     * A card's provider: a name plus a logo image, written in that order.
     */
    public static class CardProvider implements Parcelable {
        String name;
        CardImageStructure logo;

        protected CardProvider(Parcel in) {
            name = in.readString();
            // Passing the class loader lets the Parcel find CardImageStructure's CREATOR. A logo
            // written as null comes back as null.
            logo = in.readParcelable(CardImageStructure.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeParcelable(logo, i);
        }

        public static final Creator<CardProvider> CREATOR = new Creator<CardProvider>() {
            @Override
            public CardProvider createFromParcel(Parcel in) {
                return new CardProvider(in);
            }

            @Override
            public CardProvider[] newArray(int size) {
                return new CardProvider[size];
            }
        };
    }

    /**
     * The main text and media data of a card, plus its art image.
     */
    public static class CardContent implements Parcelable {

        String title;
        String titleSubtext1;
        String titleSubtext2;
        long mediaLengthInMilliseconds;
        String header;
        String headerSubtext1;
        CardImageStructure art;
        CardProvider provider;

        protected CardContent(Parcel in) {
            title = in.readString();
            titleSubtext1 = in.readString();
            titleSubtext2 = in.readString();
            header = in.readString();
            headerSubtext1 = in.readString();
            // The Parcel order follows writeToParcel, not the field declarations: five strings,
            // then the length as a long, then art. The long is therefore read after headerSubtext1
            // even though it is declared earlier.
            mediaLengthInMilliseconds = in.readLong();
            art = in.readParcelable(CardImageStructure.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(title);
            parcel.writeString(titleSubtext1);
            parcel.writeString(titleSubtext2);
            parcel.writeString(header);
            parcel.writeString(headerSubtext1);
            parcel.writeLong(mediaLengthInMilliseconds);
            parcel.writeParcelable(art,i);
        }

        public static final Creator<CardContent> CREATOR = new Creator<CardContent>() {
            @Override
            public CardContent createFromParcel(Parcel in) {
                return new CardContent(in);
            }

            @Override
            public CardContent[] newArray(int size) {
                return new CardContent[size];
            }
        };

        public CardProvider getProvider() {
            return provider;
        }

        public String getTitle() {
            return title;
        }

        public String getTitleSubtext1() {
            return titleSubtext1;
        }

        public String getTitleSubtext2() {
            return titleSubtext2;
        }

        public String getHeader() {
            return header;
        }

        public String getHeaderSubtext1() {
            return headerSubtext1;
        }

        public long getMediaLengthInMilliseconds() {
            return mediaLengthInMilliseconds;
        }

        public CardImageStructure getArt() {
            return art;
        }
    }

    /**
     * A card's main title and subtitle, written as two strings in that order.
     */
    public static class CardTitle implements Parcelable {

        String mainTitle;
        String subTitle;

        protected CardTitle(Parcel in) {
            mainTitle = in.readString();
            subTitle = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(mainTitle);
            parcel.writeString(subTitle);
        }

        public static final Creator<CardTitle> CREATOR = new Creator<CardTitle>() {
            @Override
            public CardTitle createFromParcel(Parcel in) {
                return new CardTitle(in);
            }

            @Override
            public CardTitle[] newArray(int size) {
                return new CardTitle[size];
            }
        };

        public String getMainTitle() {
            return mainTitle;
        }

        public String getSubTitle() {
            return subTitle;
        }
    }

    /**
     * One row of a list card, with a left and a right text field, written left first.
     */
    public static class CardListItem implements Parcelable {
        String leftTextField;
        String rightTextField;

        protected CardListItem(Parcel in) {
            leftTextField = in.readString();
            rightTextField = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(leftTextField);
            parcel.writeString(rightTextField);
        }

        public static final Creator<CardListItem> CREATOR = new Creator<CardListItem>() {
            @Override
            public CardListItem createFromParcel(Parcel in) {
                return new CardListItem(in);
            }

            @Override
            public CardListItem[] newArray(int size) {
                return new CardListItem[size];
            }
        };

        public String getLeftTextField() {
            return leftTextField;
        }

        public String getRightTextField() {
            return rightTextField;
        }
    }

    /**
     * One control on a card: a type, a name, and enabled and selected flags. The type is written
     * before the name.
     */
    public static class CardControl implements Parcelable {
        String name;
        boolean enabled;
        String type;
        boolean selected;

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSelected() {
            return selected;
        }

        protected CardControl(Parcel in) {
            type = in.readString();
            name = in.readString();
            // Each boolean travels as a single byte, with 1 for true and 0 for false; on reading,
            // any nonzero byte counts as true.
            enabled = in.readByte() != 0;
            selected = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(name);
            dest.writeByte((byte) (enabled ? 1 : 0));
            dest.writeByte((byte) (selected ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CardControl> CREATOR = new Creator<CardControl>() {
            @Override
            public CardControl createFromParcel(Parcel in) {
                return new CardControl(in);
            }

            @Override
            public CardControl[] newArray(int size) {
                return new CardControl[size];
            }
        };
    }

    /**
     * A temperature value as a string, plus an arrow image.
     */
    public static class CardWeatherTemparature implements Parcelable {
        String value;
        CardImageStructure arrow;

        public String getTempValue() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            // The flag argument has no effect here, because CardImageStructure.writeToParcel never
            // reads its flags.
            dest.writeParcelable(arrow, 1);
        }

        public static final Creator<CardWeatherTemparature> CREATOR = new Creator<CardWeatherTemparature>() {
            @Override
            public CardWeatherTemparature createFromParcel(Parcel in) {
                return new CardWeatherTemparature(in);
            }

            @Override
            public CardWeatherTemparature[] newArray(int size) {
                return new CardWeatherTemparature[size];
            }
        };

        /**
         * Reads the value and then the arrow, the same order writeToParcel uses.
         */
        private CardWeatherTemparature(Parcel in) {
            value = in.readString();
            arrow = in.readParcelable(CardImageStructure.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One day of a forecast: an image, the day and date, and high and low temperatures. The image
     * comes first in the Parcel, then four strings.
     */
    public static class CardWeatherForecast implements Parcelable {
        CardImageStructure image;
        String day;
        String date;
        String highTemperature;
        String lowTemperature;

        protected CardWeatherForecast(Parcel in) {
            // The image is read first because writeToParcel writes it before the strings; reading
            // a string here instead would misalign every field after it.
            image = in.readParcelable(CardImageStructure.class.getClassLoader());
            day = in.readString();
            date = in.readString();
            highTemperature = in.readString();
            lowTemperature = in.readString();
        }

        public static final Creator<CardWeatherForecast> CREATOR = new Creator<CardWeatherForecast>() {
            @Override
            public CardWeatherForecast createFromParcel(Parcel in) {
                return new CardWeatherForecast(in);
            }

            @Override
            public CardWeatherForecast[] newArray(int size) {
                return new CardWeatherForecast[size];
            }
        };

        public CardImageStructure getImage() {
            return image;
        }

        public String getDay() {
            return day;
        }

        public String getHighTemperature() {
            return highTemperature;
        }

        public String getLowTemperature() {
            return lowTemperature;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The incoming flags are passed on to the nested image; the four strings follow in the
            // order the constructor reads them.
            parcel.writeParcelable(image, i);
            parcel.writeString(day);
            parcel.writeString(date);
            parcel.writeString(highTemperature);
            parcel.writeString(lowTemperature);
        }
    }
}
