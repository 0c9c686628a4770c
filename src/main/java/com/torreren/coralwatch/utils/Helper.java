package com.torreren.coralwatch.utils;

/**
 * State that the screens share: the connection mode, the web API's address, the session and the
 * fixed lists behind the spinners. Each *_value array holds the texts of its spinner's entries, in
 * the same order, so a position picks the same text and a stored text finds its position again.
 */
public class Helper {

	// 1 online, 0 offline
	public static int mode = 0;

	// base URL of the CoralWatch web API; the server stand-in on this machine by default
	public static String host = "http://localhost:8080";

	public static String JSESSIONID;

	public static int userId;

	// connection and socket timeout, in milliseconds
	public static int CONN_TIMEOUT = 10000;

	public static String[] participant_value = { "Participating as", "Scientist", "Dive Centre",
			"Diver", "Snorkeler", "Student", "Tourist", "Other" };

	public static String[] lightCondition_value = { "Light condition", "Full sunshine",
			"Broken cloud", "Cloudy" };

	public static String[] activity_value = { "Activity", "Reef walking", "Snorkelling", "Diving" };

	public static String[] coral_type_value = { "Coral type", "Boulder", "Branching", "Plate", "Soft" };

	// "" first: no country chosen
	public static String[] country_list = { "", "Afghanistan", "Albania", "Algeria", "Andorra",
			"Angola", "Antigua and Barbuda", "Argentina", "Armenia", "Australia", "Austria",
			"Azerbaijan", "Bahamas", "Bahrain", "Bangladesh", "Barbados", "Belarus", "Belgium",
			"Belize", "Benin", "Bhutan", "Bolivia", "Bosnia and Herzegovina", "Botswana", "Brazil",
			"Brunei", "Bulgaria", "Burkina Faso", "Burundi", "Cambodia", "Cameroon", "Canada",
			"Cape Verde", "Central African Republic", "Chad", "Chile", "China", "Colombia",
			"Comoros", "Congo", "Costa Rica", "Cote d'Ivoire", "Croatia", "Cuba", "Cyprus",
			"Czech Republic", "Democratic Republic of the Congo", "Denmark", "Djibouti", "Dominica",
			"Dominican Republic", "East Timor", "Ecuador", "Egypt", "El Salvador",
			"Equatorial Guinea", "Eritrea", "Estonia", "Eswatini", "Ethiopia", "Fiji", "Finland",
			"France", "Gabon", "Gambia", "Georgia", "Germany", "Ghana", "Greece", "Grenada",
			"Guatemala", "Guinea", "Guinea-Bissau", "Guyana", "Haiti", "Honduras", "Hungary",
			"Iceland", "India", "Indonesia", "Iran", "Iraq", "Ireland", "Israel", "Italy", "Jamaica",
			"Japan", "Jordan", "Kazakhstan", "Kenya", "Kiribati", "Kuwait", "Kyrgyzstan", "Laos",
			"Latvia", "Lebanon", "Lesotho", "Liberia", "Libya", "Liechtenstein", "Lithuania",
			"Luxembourg", "Madagascar", "Malawi", "Malaysia", "Maldives", "Mali", "Malta",
			"Marshall Islands", "Mauritania", "Mauritius", "Mexico", "Micronesia", "Moldova",
			"Monaco", "Mongolia", "Montenegro", "Morocco", "Mozambique", "Myanmar", "Namibia",
			"Nauru", "Nepal", "Netherlands", "New Zealand", "Nicaragua", "Niger", "Nigeria",
			"North Korea", "North Macedonia", "Norway", "Oman", "Pakistan", "Palau", "Panama",
			"Papua New Guinea", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "Qatar",
			"Romania", "Russia", "Rwanda", "Saint Kitts and Nevis", "Saint Lucia",
			"Saint Vincent and the Grenadines", "Samoa", "San Marino", "Sao Tome and Principe",
			"Saudi Arabia", "Senegal", "Serbia", "Seychelles", "Sierra Leone", "Singapore",
			"Slovakia", "Slovenia", "Solomon Islands", "Somalia", "South Africa", "South Korea",
			"South Sudan", "Spain", "Sri Lanka", "Sudan", "Suriname", "Sweden", "Switzerland",
			"Syria", "Taiwan", "Tajikistan", "Tanzania", "Thailand", "Togo", "Tonga",
			"Trinidad and Tobago", "Tunisia", "Turkey", "Turkmenistan", "Tuvalu", "Uganda",
			"Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay",
			"Uzbekistan", "Vanuatu", "Vatican City", "Venezuela", "Vietnam", "Yemen", "Zambia",
			"Zimbabwe" };
}
