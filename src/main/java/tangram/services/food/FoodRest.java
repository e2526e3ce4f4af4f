/*
 * Exposes food-service operations as GET endpoints under the food path that return XML, plus an
 * HTML index page. Each data endpoint follows one pattern: it opens a SqlConnection from the Rest
 * base class and runs clientFood with the client and pswd parameters (info calls setSchemaFood
 * instead). It then checks and parses the query strings with the inherited helpers and hands the
 * database work to a single FoodCore method whose result it returns. Any Throwable becomes a
 * WebApplicationException via restException, which also receives the connection, and
 * closeConnenction runs in finally on success and failure alike. The class holds no fields, so
 * each request works only with the connection it opened itself.
 */
package tangram.services.food;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import tangram.services.FreeMarker;
import tangram.services.Rest;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.food.data.Account;
import tangram.services.food.data.Canteen;
import tangram.services.food.data.Customer;
import tangram.services.food.data.Info;
import tangram.services.food.data.Meal;
import tangram.services.food.data.Menu;
import tangram.services.food.data.Order;
import tangram.services.food.data.Question;
import tangram.services.food.data.Remain;
import tangram.services.food.data.ResultCount;
import tangram.services.food.data.Statistic;
import tangram.services.root.data.ResultXx;
import tangram.services.root.data.Success;

@Path("food")
public final class FoodRest extends Rest {

	/**
	 * Renders the food_index.html FreeMarker template for the bare food path; no connection is
	 * opened, so failures go through the one-argument restException.
	 */
	@GET
	@Path("")
	@Produces(MediaType.TEXT_HTML)
	public String about() throws WebApplicationException {

		try {

			return FreeMarker.getHtml("food_index.html");
		} catch (Throwable th) {

			throw restException(th);
		}
	}

	/**
	 * Unlike the other data endpoints it takes no client or pswd; setSchemaFood is applied to the
	 * connection before FoodCore.loadInfo reads from it.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("info")
	@Produces(MediaType.APPLICATION_XML)
	public Info info() throws WebApplicationException {

		// Declared outside try so catch and finally can reach it; if getConnection throws, it is
		// still null when restException and closeConnenction receive it.
		SqlConnection conn = null;
		try {

			conn = getConnection();
			setSchemaFood(conn);

			return FoodCore.loadInfo(conn);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	@GET
	@Path("customer")
	@Produces(MediaType.APPLICATION_XML)
	public Customer customer(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid, @QueryParam("card") String card) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			// clientFood runs before any parameter is checked, here and in every later endpoint,
			// so parameter validation only starts once it has returned.
			clientFood(client, pswd, conn);

			Customer customer = null;

			// pid takes priority: when it is non-empty the card parameter is ignored, and only
			// when pid is empty does card become required, e.g. no pid and no card stops in
			// stringNotNull, while pid=123 looks up by pid whatever card holds.
			if (Utils.isEmpty(pid)) {

				stringNotNull("card", card);
				customer = FoodCore.loadCustomerByCard(conn, card);
			}
			else {

				customer = FoodCore.loadCustomerByPid(conn, pid);
			}

			// A lookup that finds nothing is replaced by a fresh Customer, so the caller always
			// receives a Customer object rather than a null entity.
			if (customer == null)
				customer = new Customer();

			return customer;
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Uses the same pid-or-card choice as customer; dateForLimits is optional, is parsed by
	 * parseDateOnlyCanNull and goes to FoodCore as dateMax. Unlike customer, the FoodCore result
	 * is returned without a null replacement.
	 */
	@GET
	@Path("customer.sale")
	@Produces(MediaType.APPLICATION_XML)
	public Customer customerSale(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid, @QueryParam("card") String card,
			@QueryParam("dateForLimits") String dateForLimits) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			Date dateMax = parseDateOnlyCanNull("dateForLimits", dateForLimits);

			if (Utils.isEmpty(pid)) {

				stringNotNull("card", card);
				return FoodCore.loadCustomerSaleByCard(conn, card, dateMax);
			}
			else {

				return FoodCore.loadCustomerSaleByPid(conn, pid, dateMax);
			}
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Both pid and notice are required; the int returned by FoodCore.lockCards is wrapped in
	 * ResultCount as the response body.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("cards.lock")
	@Produces(MediaType.APPLICATION_XML)
	public ResultCount lockCards(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid, @QueryParam("notice") String notice) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("pid", pid);
			stringNotNull("notice", notice);

			int count = FoodCore.lockCards(conn, pid, notice);

			return new ResultCount(count);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Needs nothing beyond client and pswd; the list from FoodCore.loadCanteens is returned as is.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("canteens")
	@Produces(MediaType.APPLICATION_XML)
	public List<Canteen> canteens(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			return FoodCore.loadCanteens(conn);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * meals.menu, meals.delivery, meals.actual and meals.exchange share this shape: canteen is
	 * required, and the list comes from the matching FoodCore loader.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("meals.menu")
	@Produces(MediaType.APPLICATION_XML)
	public List<Meal> mealsMenu(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("canteen") String canteen) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("canteen", canteen);

			return FoodCore.loadMealsMenu(conn, canteen);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	@SuppressWarnings("unchecked")
	@GET
	@Path("meals.delivery")
	@Produces(MediaType.APPLICATION_XML)
	public List<Meal> mealsDelivery(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("canteen") String canteen) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("canteen", canteen);

			return FoodCore.loadMealsDelivery(conn, canteen);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	@SuppressWarnings("unchecked")
	@GET
	@Path("meals.actual")
	@Produces(MediaType.APPLICATION_XML)
	public List<Meal> mealsActual(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("canteen") String canteen) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("canteen", canteen);

			return FoodCore.loadMealsActual(conn, canteen);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	@SuppressWarnings("unchecked")
	@GET
	@Path("meals.exchange")
	@Produces(MediaType.APPLICATION_XML)
	public List<Meal> mealsExchange(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("canteen") String canteen) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("canteen", canteen);

			return FoodCore.loadMealsExchange(conn, canteen);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * canteen and meal are checked before date is parsed, so the first failing check ends the
	 * request; pid is optional and passed through unchecked, and the last argument to loadMenu is
	 * fixed to true for this endpoint.
	 */
	@GET
	@Path("menu")
	@Produces(MediaType.APPLICATION_XML)
	public Menu menu(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("date") String date, @QueryParam("canteen") String canteen, @QueryParam("meal") String meal,
			@QueryParam("pid") String pid) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("canteen", canteen);
			stringNotNull("meal", meal);

			Date dateOnly = parseDateOnlyNotNull("date", date);

			Menu menu = FoodCore.loadMenu(conn, dateOnly, canteen, meal, pid, true);

			// As in customer, an empty result becomes a fresh Menu instead of a null entity.
			if (menu == null)
				menu = new Menu();

			return menu;
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Only pid is required here; date, canteen and meal are optional and passed on, with date
	 * parsed by parseDateOnlyCanNull. orders.delivery and orders.exchange, by contrast, require
	 * all three.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("orders.all")
	@Produces(MediaType.APPLICATION_XML)
	public List<Order> ordersAll(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid, @QueryParam("date") String date, @QueryParam("canteen") String canteen,
			@QueryParam("meal") String meal) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("pid", pid);

			Date dateOnly = parseDateOnlyCanNull("date", date);

			return FoodCore.loadOrdersAll(conn, pid, dateOnly, canteen, meal);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Takes only pid besides client and pswd.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("orders.actual")
	@Produces(MediaType.APPLICATION_XML)
	public List<Order> ordersActual(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("pid", pid);

			return FoodCore.loadOrdersActual(conn, pid);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Checks run in the order pid, date, canteen, meal, and the first one that fails ends the
	 * request before FoodCore is called.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("orders.delivery")
	@Produces(MediaType.APPLICATION_XML)
	public List<Order> ordersDelivery(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid, @QueryParam("date") String date, @QueryParam("canteen") String canteen,
			@QueryParam("meal") String meal) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("pid", pid);

			Date dateOnly = parseDateOnlyNotNull("date", date);

			stringNotNull("canteen", canteen);
			stringNotNull("meal", meal);

			return FoodCore.loadOrdersDelivery(conn, pid, dateOnly, canteen, meal);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Same required parameters and check order as orders.delivery; only the FoodCore loader
	 * differs.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("orders.exchange")
	@Produces(MediaType.APPLICATION_XML)
	public List<Order> ordersExchange(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid, @QueryParam("date") String date, @QueryParam("canteen") String canteen,
			@QueryParam("meal") String meal) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("pid", pid);

			Date dateOnly = parseDateOnlyNotNull("date", date);

			stringNotNull("canteen", canteen);
			stringNotNull("meal", meal);

			return FoodCore.loadOrdersExchange(conn, pid, dateOnly, canteen, meal);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Creates an order from the query parameters; card is optional and is passed to
	 * FoodCore.createOrder exactly as received, possibly null.
	 */
	@GET
	@Path("order.new")
	@Produces(MediaType.APPLICATION_XML)
	public Order orderNew(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("date") String date, @QueryParam("pid") String pid, @QueryParam("card") String card,
			@QueryParam("canteen") String canteen, @QueryParam("meal") String meal, @QueryParam("price") String price,
			@QueryParam("pa") String pa, @QueryParam("pb") String pb, @QueryParam("pc") String pc,
			@QueryParam("pd") String pd, @QueryParam("pe") String pe, @QueryParam("pf") String pf,
			@QueryParam("delivered") String delivered) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			// pid, canteen and meal are required, and date and price must parse, price as a
			// BigDecimal.
			stringNotNull("pid", pid);
			stringNotNull("canteen", canteen);
			stringNotNull("meal", meal);

			Date dateOnly = parseDateOnlyNotNull("date", date);

			BigDecimal priceOnly = parseDecimalNotNull("price", price);

			// The six counts pa to pf default to 0 when absent, e.g. pa=2 with the others missing
			// gives na=2 and nb through nf all 0.
			int na = parseIntCanNull("pa", pa, 0);
			int nb = parseIntCanNull("pb", pb, 0);
			int nc = parseIntCanNull("pc", pc, 0);
			int nd = parseIntCanNull("pd", pd, 0);
			int ne = parseIntCanNull("pe", pe, 0);
			int nf = parseIntCanNull("pf", pf, 0);

			// A missing delivered parameter means false.
			boolean isDelivered = parseBooleanCanNull("delivered", delivered, false);

			return FoodCore.createOrder(conn, dateOnly, pid, card, canteen, meal, priceOnly, na, nb, nc, nd, ne, nf, isDelivered);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * order.storno, order.exchange.on, order.exchange.off and order.deliver each take only an
	 * order id and return the Order produced by the matching FoodCore call.
	 */
	@GET
	@Path("order.storno")
	@Produces(MediaType.APPLICATION_XML)
	public Order orderStorno(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("id", id);

			return FoodCore.stornoOrder(conn, id);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	@GET
	@Path("order.exchange.on")
	@Produces(MediaType.APPLICATION_XML)
	public Order orderExchangeOn(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("id", id);

			return FoodCore.exchangeOnOrder(conn, id);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	@GET
	@Path("order.exchange.off")
	@Produces(MediaType.APPLICATION_XML)
	public Order orderExchangeOff(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("id", id);

			return FoodCore.exchangeOffOrder(conn, id);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * id, pid and price are required, with price parsed as a BigDecimal; card may be absent and is
	 * passed on as received.
	 */
	@GET
	@Path("order.exchange")
	@Produces(MediaType.APPLICATION_XML)
	public Order orderExchange(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id, @QueryParam("pid") String pid, @QueryParam("price") String price,
			@QueryParam("card") String card) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("id", id);
			stringNotNull("pid", pid);

			BigDecimal priceOnly = parseDecimalNotNull("price", price);

			return FoodCore.exchangeOrder(conn, id, pid, priceOnly, card);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	@GET
	@Path("order.deliver")
	@Produces(MediaType.APPLICATION_XML)
	public Order orderDeliver(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("id", id);

			return FoodCore.deliverOrder(conn, id);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * year and month must both be present and parse as integers; they are not range-checked here,
	 * so e.g. month=13 reaches FoodCore.loadAccount as 13.
	 */
	@GET
	@Path("account")
	@Produces(MediaType.APPLICATION_XML)
	public Account account(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("pid") String pid, @QueryParam("year") String year, @QueryParam("month") String month)
			throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("pid", pid);

			int y = parseIntNotNull("year", year);
			int m = parseIntNotNull("month", month);

			return FoodCore.loadAccount(conn, pid, y, m);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * canteen, meal and date are all required before FoodCore.loadRemains is called.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("remains")
	@Produces(MediaType.APPLICATION_XML)
	public List<Remain> remains(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("date") String date, @QueryParam("canteen") String canteen, @QueryParam("meal") String meal)
			throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("canteen", canteen);
			stringNotNull("meal", meal);

			Date dateOnly = parseDateOnlyNotNull("date", date);

			return FoodCore.loadRemains(conn, dateOnly, canteen, meal);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Required are device, date, pid, docid and a decimal amount; card and department are optional
	 * and passed through unchecked. The string returned by FoodCore.insertCredit is wrapped in
	 * ResultXx.
	 */
	@GET
	@Path("credit")
	@Produces(MediaType.APPLICATION_XML)
	public ResultXx insertKredit(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("device") String device, @QueryParam("date") String date, @QueryParam("time") String time,
			@QueryParam("pid") String pid, @QueryParam("card") String card, @QueryParam("department") String department,
			@QueryParam("docid") String docid, @QueryParam("amount") String amount) throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("device", device);

			Date dateOnly = parseDateOnlyNotNull("date", date);

			// parseMinutesCanNull yields a primitive int, so even an absent time reaches FoodCore
			// as a number and never as null.
			int minutes = parseMinutesCanNull("time", time);

			stringNotNull("pid", pid);

			stringNotNull("docid", docid);

			BigDecimal priceAmount = parseDecimalNotNull("amount", amount);

			String xx = FoodCore.insertCredit(conn, device, dateOnly, minutes, pid, card, department, docid,
					priceAmount);

			return new ResultXx(xx);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Takes the same inputs and checks as credit, and adds a Statistic built from amountFull,
	 * amountSubvence and the six counts sa to sf.
	 */
	@GET
	@Path("payment")
	@Produces(MediaType.APPLICATION_XML)
	public ResultXx insertPayment(@QueryParam("client") String client, @QueryParam("pswd") String pswd,

			@QueryParam("device") String device, @QueryParam("date") String date, @QueryParam("time") String time,

			@QueryParam("pid") String pid, @QueryParam("card") String card, @QueryParam("department") String department,

			@QueryParam("docid") String docid,

			@QueryParam("amount") String amount,

			@QueryParam("amountFull") String amountFull, @QueryParam("amountSubvence") String amountSubvence,

			@QueryParam("sa") String sa, @QueryParam("sb") String sb, @QueryParam("sc") String sc,
			@QueryParam("sd") String sd, @QueryParam("se") String se, @QueryParam("sf") String sf)
			throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("device", device);

			Date dateOnly = parseDateOnlyNotNull("date", date);

			int minutes = parseMinutesCanNull("time", time);

			stringNotNull("pid", pid);

			stringNotNull("docid", docid);

			BigDecimal priceAmount = parseDecimalNotNull("amount", amount);

			// Unlike pa to pf in order.new, none of these have a default: amountFull,
			// amountSubvence and every count must be present; sa maps to countSubvenceA, and so on
			// up to sf and countSubvenceF.
			Statistic s = new Statistic();

			s.amountFull = parseDecimalNotNull("amountFull", amountFull);
			s.amountSubvence = parseDecimalNotNull("amountSubvence", amountSubvence);

			s.countSubvenceA = parseIntNotNull("sa", sa);
			s.countSubvenceB = parseIntNotNull("sb", sb);
			s.countSubvenceC = parseIntNotNull("sc", sc);
			s.countSubvenceD = parseIntNotNull("sd", sd);
			s.countSubvenceE = parseIntNotNull("se", se);
			s.countSubvenceF = parseIntNotNull("sf", sf);

			// The Statistic goes to FoodCore.insertPayment together with the same values credit
			// passes, and the returned string becomes the ResultXx.
			String xx = FoodCore.insertPayment(conn, device, dateOnly, minutes, pid, card, department, docid,
					priceAmount, s);

			return new ResultXx(xx);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * Needs nothing beyond client and pswd.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("survey.questions")
	@Produces(MediaType.APPLICATION_XML)
	public List<Question> surveyQuestions(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			return FoodCore.loadSurveyQuestions(conn);
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}

	/**
	 * code, reply and pid are required; the result of insertSurveyReply is not used, and on
	 * success the shared Success.SUCESS constant is returned.
	 */
	@GET
	@Path("survey.reply")
	@Produces(MediaType.APPLICATION_XML)
	public Success surveyReply(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("code") String code, @QueryParam("reply") String reply, @QueryParam("pid") String pid)
			throws WebApplicationException {

		SqlConnection conn = null;
		try {

			conn = getConnection();

			clientFood(client, pswd, conn);

			stringNotNull("code", code);
			stringNotNull("reply", reply);
			stringNotNull("pid", pid);

			FoodCore.insertSurveyReply(conn, code, reply, pid);

			return Success.SUCESS;
		} catch (Throwable th) {

			throw restException(th, conn);
		} finally {

			closeConnenction(conn);
		}
	}
}
