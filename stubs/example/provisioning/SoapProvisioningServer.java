/*
 * Serves one in-memory instance of the provisioning service over HTTPS. start clears the accounts
 * and reloads the CSV rows, whose first field is country, rate or contract; it skips other rows
 * and routes both context paths to one handler. Each request is parsed with namespaces, the first
 * element inside the SOAP Body names the operation, and its leaf elements are flattened into a map
 * by local name, so a later leaf with the same name replaces an earlier one. The reply is chosen
 * under the class lock that recharge and activationCode also take; an IllegalArgumentException
 * becomes a Client fault and any other exception a Server fault, both with status 500. An account
 * must be signed up, then activated with its SMS code, which gives it SIP credentials only the
 * first time; once provisioned, CheckRegisteredConfigOperation answers false. A rate query takes
 * the longest matching prefix among the rows for the pricing id in the request.
 */
package example.provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands for the SOAP provisioning server at https://soap-provisioning.example/ (sign-up,
 * activation, password recovery, provisioning at log-in, balance, call rates, countries and
 * contracts). It keeps the accounts in memory, reads countries, rates and contracts from
 * provisioning.csv beside it, prints the SMS and mails the real service would send, and answers
 * with the codes and fields the app reads. An account gets the rate plan of its country and a
 * balance that {@link #recharge(String, BigDecimal)} adds to, as the service's recharge page does.
 * <p>
 * Runs on the JVM's default SSLContext, so the JVM needs javax.net.ssl.keyStore (and password)
 * holding a key for soap-provisioning.example. Started from the project directory: {@link #start()}
 * on port 443 or {@code main [port]} by hand.
 */
public class SoapProvisioningServer {
	private static final String DATA = "stubs/example/provisioning/provisioning.csv";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String CURRENCY = "USD";
	private static final String SIP_SERVER = "sip.voip.example";
	private static final Random RANDOM = new Random();

	private static HttpsServer sServer;
	private static final Map<String, Account> sAccounts = new HashMap<String, Account>();
	private static final List<String[]> sCountries = new ArrayList<String[]>();
	private static final List<String[]> sRates = new ArrayList<String[]>();
	private static final List<String> sContracts = new ArrayList<String>();

	/**
	 * An account made by sign-up, keyed by its e-mail, which is also its log-in name.
	 */
	private static class Account {
		String name;
		String number;
		String password;
		String[] country;
		String code;
		boolean active;
		boolean provisioned;
		String sipUser;
		String sipPassword;
		BigDecimal balance = BigDecimal.ZERO;
	}

	public static void start() throws Exception {
		start(443);
	}

	/**
	 * Starts with no accounts on 127.0.0.1 at the given port.
	 */
	public static synchronized void start(int port) throws Exception {
		sAccounts.clear();
		sCountries.clear();
		sRates.clear();
		sContracts.clear();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(DATA), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			String[] f = line.split(",");
			if (f[0].equals("country")) {
				sCountries.add(f);
			} else if (f[0].equals("rate")) {
				sRates.add(f);
			} else if (f[0].equals("contract")) {
				sContracts.add(f[1]);
			}
		}
		reader.close();

		sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		sServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange);
			}
		};
		sServer.createContext("/CreateTIPUser/", handler);
		sServer.createContext("/WebserviceSoftphoneDroid/", handler);
		sServer.start();
	}

	public static synchronized void stop() {
		sServer.stop(0);
		sServer = null;
	}

	/**
	 * The activation code sent by SMS to the account of this e-mail, or null when there is none.
	 */
	public static synchronized String activationCode(String email) {
		Account account = sAccounts.get(email);
		return account == null ? null : account.code;
	}

	/**
	 * Adds the amount to the balance of the account of this e-mail, as the service's recharge page
	 * does after a payment.
	 */
	public static synchronized void recharge(String email, BigDecimal amount) {
		Account account = sAccounts.get(email);
		account.balance = account.balance.add(amount);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		start(port);
		System.out.println("SOAP provisioning server on https://127.0.0.1:" + port + "/");
	}

	/**
	 * Answers one SOAP request: the operation's reply, or a Fault with HTTP status 500.
	 */
	private static void reply(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element bodyElement = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(ENV, "Body").item(0);
			Element operation = firstElement(bodyElement);
			Map<String, String> in = new HashMap<String, String>();
			NodeList elements = operation.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				if (firstElement(elements.item(i)) == null) {
					in.put(elements.item(i).getLocalName(), elements.item(i).getTextContent());
				}
			}
			String name = operation.getLocalName();
			body = "<ns0:" + name + "Response xmlns:ns0=\"" + operation.getNamespaceURI() + "\">" + answer(name, in)
					+ "</ns0:" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<S:Fault>" + element("faultcode", e instanceof IllegalArgumentException ? "S:Client" : "S:Server")
					+ element("faultstring", String.valueOf(e.getMessage())) + "</S:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body>" + body
				+ "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/**
	 * The children of the reply element for one operation, from the request's leaf elements by
	 * name. Passwords come in Base64.
	 */
	private static synchronized String answer(String operation, Map<String, String> in) {
		if (operation.equals("Create_UserWSDLOperation")) {
			String email = in.get("EMAIL");
			if (sAccounts.containsKey(email)) {
				return element("part1", "-1");
			}
			String[] country = country(in.get("ID_COUNTRY"));
			if (email.isEmpty() || in.get("ACTIVATION_NUMBER").isEmpty() || country == null) {
				return element("part1", "-7");
			}
			Account account = new Account();
			account.name = in.get("FIRST_NAME") + " " + in.get("LAST_NAME");
			account.number = in.get("ACTIVATION_NUMBER");
			account.password = decode(in.get("PASSWORD"));
			account.country = country;
			account.code = String.format("%06d", RANDOM.nextInt(1000000));
			sAccounts.put(email, account);
			System.out.println("SMS to " + account.number + ": Codigo Tipwifi: " + account.code);
			return element("part1", "1");
		}
		if (operation.equals("Activation_AccountWSDLOperation")) {
			Account account = account(in.get("Email"), in.get("Password"));
			if (account == null) {
				return element("part1", "-1");
			}
			if (!account.code.equals(in.get("sesion_check"))) {
				return element("part1", "-3");
			}
			if (!account.active) {
				account.active = true;
				account.sipUser = account.number;
				account.sipPassword = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
			}
			return element("part1", "1");
		}
		if (operation.equals("Recovery_PasswordWSDLOperation")) {
			Account account = sAccounts.get(in.get("Email"));
			if (account == null) {
				return element("part1", "-3");
			}
			if (!account.active) {
				return element("part1", "-1");
			}
			System.out.println("Mail to " + in.get("Email") + ": your password is " + account.password);
			return element("part1", "1");
		}
		if (operation.equals("Country_ListWSDLOperation")) {
			StringBuilder ids = new StringBuilder(), spanish = new StringBuilder(), english = new StringBuilder();
			for (String[] country : sCountries) {
				ids.append(element("Id", country[1]));
				spanish.append(element("Nombre", country[2]));
				english.append(element("Name", country[3]));
			}
			return "<part1>" + ids + spanish + english + "</part1>";
		}
		if (operation.equals("Contracts_WSDLOperation")) {
			StringBuilder contracts = new StringBuilder();
			for (String contract : sContracts) {
				contracts.append(element("Contract", contract));
			}
			return "<part1>" + contracts + element("Code", "1") + element("Count", Integer.toString(sContracts.size()))
					+ "</part1>";
		}

		Account account = account(in.get("Username"), in.get("PasswordAprov"));
		if (operation.equals("CheckRegisteredConfigOperation")) {
			// "false" when the settings provisioned at the last log-in still hold
			return element("part1", Boolean.toString(account == null || !account.provisioned));
		}
		if (operation.equals("AprovisionaOperation")) {
			if (account == null || !account.active) {
				// an empty Server is a failed log-in to the app
				return "<part1>" + element("Server", "") + "</part1><part2>" + element("Code", account == null ? "-1" : "-3")
						+ "</part2>";
			}
			account.provisioned = true;
			return "<part1>" + element("Name", account.name) + element("TIPNumber", account.number)
					+ element("Auth_Username", account.sipUser) + element("UsernameSIP", account.sipUser)
					+ element("PasswordSIP", Base64.getEncoder().encodeToString(account.sipPassword.getBytes(StandardCharsets.UTF_8)))
					+ element("Server", SIP_SERVER) + element("UseOutboundProxy", "false") + element("Port_Outbound", "5060")
					+ element("SendDTMF", "RFC2833") + element("VoiceMailNumber", "*98") + element("IVR_Test_Number", "*43")
					+ element("Prefix1", account.country[4]) + element("Prefix2", account.country[5])
					+ element("Pricing_ID", account.country[6]) + element("URI_ChargeMoney", "http://www.carrier.example")
					+ element("URI_FreeWiFiSpot", "http://www.carrier.example/wifi")
					+ element("ChatSettings", "Server=chat.voip.example;Prefix=tip") + "</part1><part2>"
					+ element("G729", "false") + element("G711a", "true") + element("G711u", "true") + element("GSM", "true")
					+ element("G722", "false") + element("AMR-NB", "false") + element("AMR-WB", "false") + "</part2>";
		}
		if (account == null) {
			throw new IllegalArgumentException("Wrong username or password");
		}
		if (operation.equals("BalanceAccountOperation")) {
			return element("Balance", account.balance.setScale(2).toPlainString()) + element("Currency", CURRENCY);
		}
		if (operation.equals("PriceMinuteDestinyOperation")) {
			// "+" or "00" starts an international number, anything else is national
			String number = in.get("TelephoneDestiny");
			String digits = number.replaceAll("[^0-9]", "");
			if (number.startsWith("00")) {
				digits = digits.substring(2);
			} else if (!number.startsWith("+")) {
				digits = account.country[4] + digits.replaceFirst("^0", "");
			}
			String[] best = null;
			for (String[] rate : sRates) {
				if (rate[1].equals(in.get("Pricing_ID")) && digits.startsWith(rate[2])
						&& (best == null || rate[2].length() > best[2].length())) {
					best = rate;
				}
			}
			if (best == null) {
				throw new IllegalArgumentException("No rate to " + number);
			}
			return element("Price", best[3]) + element("Currency", CURRENCY);
		}
		throw new IllegalArgumentException("Unknown operation " + operation);
	}

	/**
	 * The account of this e-mail when the Base64 password is its password, else null.
	 */
	private static Account account(String email, String passwordBase64) {
		Account account = sAccounts.get(email);
		return account != null && account.password.equals(decode(passwordBase64)) ? account : null;
	}

	private static String[] country(String id) {
		for (String[] country : sCountries) {
			if (country[1].equals(id)) {
				return country;
			}
		}
		return null;
	}

	private static String decode(String base64) {
		return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static Element firstElement(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return (Element) child;
			}
		}
		return null;
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}
}
