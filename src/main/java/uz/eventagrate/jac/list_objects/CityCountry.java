package uz.eventagrate.jac.list_objects;

/**
 * One row of the city picker: city name, country name and country code (e.g. "UZ").
 */
public class CityCountry {

	public String city;
	public String country;
	public String countryCode;

	/**
	 * Stores the three values as given; none is checked or trimmed.
	 */
	public CityCountry(String city, String country, String countryCode) {
		this.city = city;
		this.country = country;
		this.countryCode = countryCode;
	}
}
