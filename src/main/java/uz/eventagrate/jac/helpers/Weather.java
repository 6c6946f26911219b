/*
 * Holds one weather entry's time, date, degree and picture URL as strings.
 */
package uz.eventagrate.jac.helpers;

public class Weather {

    public String time;
    public String date;
    public String degree;
    public String picUrl;
}
