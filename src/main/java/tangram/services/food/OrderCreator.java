/*
 * Builds an unsaved Order from a customer's requested item numbers for up to six course letters, A
 * to F, and validates each part against the database before returning it. newOrder and
 * fromExchange both lead into checkAndCreate. It resolves the customer, canteen and menu through
 * FoodCore and turns the numbers into priced OrderRow objects. It then totals them and compares
 * the total with the price the caller saw; for mandatory canteens it also checks the total against
 * the menu's limits. Each rejection in this code throws an Exception with a user-facing message,
 * and the Order is only built after every check has passed. actualizeOrder reuses the row and
 * price steps to refresh an existing order against a given menu.
 */
package tangram.services.food;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.food.data.Canteen;
import tangram.services.food.data.Customer;
import tangram.services.food.data.Limits;
import tangram.services.food.data.Menu;
import tangram.services.food.data.MenuRow;
import tangram.services.food.data.Order;
import tangram.services.food.data.OrderRow;

public class OrderCreator {

	/**
	 * A number below 1 means that course letter is not ordered, and a null price skips the price
	 * comparison.
	 */
	public static Order newOrder(SqlConnection cn, Date date, String pid, String card, String canteenCode, String mealCode, BigDecimal price,
			int numberA, int numberB, int numberC, int numberD, int numberE, int numberF) throws Exception {
		return checkAndCreate(cn, false, false, date, pid, card, canteenCode, mealCode, price, numberA, numberB, numberC, numberD, numberE, numberF);
	}

	/**
	 * Copies the item numbers, date, canteen, meal and freeFoods flag from the given order, but
	 * resolves the customer, prices and limits again for the new pid. Passing fromExchange as true
	 * skips the stock check and keeps freeFoods instead of taking it from menu.closed.
	 */
	public static Order fromExchange(SqlConnection cn, Order order, String pid, BigDecimal price, String card) throws Exception {
		int numberA = order.findPxNumber('A');
		int numberB = order.findPxNumber('B');
		int numberC = order.findPxNumber('C');
		int numberD = order.findPxNumber('D');
		int numberE = order.findPxNumber('E');
		int numberF = order.findPxNumber('F');
		return checkAndCreate(cn, true, order.freeFoods, order.date, pid, card, order.canteenCode, order.mealCode, price, numberA, numberB, numberC, numberD, numberE, numberF);
	}

	private static Order checkAndCreate(SqlConnection cn, boolean fromExchange, boolean freeFoods, Date date, String pid, String card, String canteenCode, String mealCode, BigDecimal price,
			int numberA, int numberB, int numberC, int numberD, int numberE, int numberF) throws Exception {
		Customer customer = resolveCustomer(cn, pid, date);
		Canteen canteen = resolveCanteen(cn, canteenCode);
		// canteen.mandatory is a Boolean that is unboxed here, so it must be non-null. Mandatory
		// canteens accept only K or D account types.
		if (canteen.mandatory && !customer.isAccountKreditOrDebet())
			throw new Exception("Nie je mo\u017en\u00e9 vytvori\u0165 z\u00e1v\u00e4zn\u00fa objedn\u00e1vku, " + customer.getNameAndPid() + " nem\u00e1 kreditn\u00fd ani debetn\u00fd \u00fa\u010det, \u00fa\u010det je typu " + customer.accountType);
		Menu menu = resolveMenu(cn, date, canteenCode, mealCode, customer);
		List<OrderRow> rows = resolveRows(customer, menu, numberA, numberB, numberC, numberD, numberE, numberF);
		// Only a fresh order takes freeFoods from the menu state and checks remaining stock; an
		// exchanged order keeps its flag and its stock is not checked again.
		if (!fromExchange) {
			freeFoods = menu.closed;
			checkReserveRow(rows, menu.closed);
		}
		BigDecimal totalPrice = calcPrice(rows);
		// compareTo ignores scale, so a total of 3.5 matches a caller price of 3.50.
		if (totalPrice != null && price != null && totalPrice.compareTo(price) != 0)
			throw new Exception("Ceny polo\u017eiek sa medzi\u010dasom zmenili, p\u00f4vodn\u00e1 suma objedn\u00e1vky " + Utils.price(price) + " sa zmenila na " + Utils.price(totalPrice));
		// Limits are checked on the recomputed total, after the price check, so the message shows
		// the current sum.
		if (canteen.mandatory)
			checkLimits(customer, menu.limits, totalPrice);
		// The new order is never storno, exchange or delivered, and ordering is true only while
		// the menu is not closed.
		Order order = new Order();
		order.date = date;
		order.pid = customer.pid;
		order.name = customer.name;
		order.canteenCode = canteen.code;
		order.canteenName = canteen.name;
		order.mealCode = menu.mealCode;
		order.mealName = menu.mealName;
		order.price = totalPrice;
		order.storno = false;
		order.exchange = false;
		order.delivered = false;
		order.ordering = !menu.closed;
		order.rows = rows;
		order.freeFoods = freeFoods;
		order.fromExchange = fromExchange;
		order.card = card;
		order.department = customer.department;
		order.mandatory = canteen.mandatory;
		return order;
	}

	/**
	 * orderingSelf is unboxed, so it must be non-null. A customer passes only with ordering rights
	 * and a validity window that includes the date.
	 */
	private static Customer resolveCustomer(SqlConnection cn, String pid, Date date) throws Exception {
		Customer customer = FoodCore.loadCustomerByPid(cn, pid);
		if (customer == null)
			throw new Exception("OS\u010c " + pid + " neexistuje");
		if (!customer.orderingSelf)
			throw new Exception(customer.getNameAndPid() + " nem\u00e1 pr\u00e1vo objedn\u00e1vania stravy");
		String message = customer.checkValid(date);
		if (message != null)
			throw new Exception(message);
		return customer;
	}

	private static Canteen resolveCanteen(SqlConnection cn, String canteenCode) throws Exception {
		Canteen canteen = FoodCore.loadCanteen(cn, canteenCode);
		if (canteen == null)
			throw new Exception("Neexistuj\u00faca jed\u00e1le\u0148 " + canteenCode);
		return canteen;
	}

	private static Menu resolveMenu(SqlConnection cn, Date date, String canteenCode, String mealCode, Customer customer) throws Exception {
		Menu menu = FoodCore.loadMenu(cn, date, canteenCode, mealCode, customer, true);
		if (menu == null)
			throw new Exception("Neexistuje jed\u00e1lny l\u00edstok " + mealCode + " d\u0148a " + Utils.dateToStr(date) + " pre jed\u00e1le\u0148 " + canteenCode);
		// A menu that exists but whose serving has finished is still rejected.
		if (menu.finished)
			throw new Exception("V\u00fddaj jedla " + mealCode + " d\u0148a " + Utils.dateToStr(date) + " u\u017e skon\u010dil");
		return menu;
	}

	private static List<OrderRow> resolveRows(Customer customer, Menu menu, int numberA,
			int numberB, int numberC, int numberD, int numberE, int numberF) throws Exception {
		// At least one letter needs a positive number. If all six are zero or negative, this
		// throws before any menu row is looked up.
		if (numberA < 1 && numberB < 1 && numberC < 1 && numberD < 1 && numberE < 1 && numberF < 1)
			throw new Exception("Objedn\u00e1vka neobsahuje \u017eiadnu polo\u017eku");
		List<OrderRow> rows = new ArrayList<>();
		Limits limits = menu.limits;
		// Letters are added in fixed A to F order, so rows come out in that order whatever the
		// menu's row order. Each Integer limit is unboxed into the int parameter and must be
		// non-null.
		addRow(rows, customer, menu, 'A', numberA, limits.limitA);
		addRow(rows, customer, menu, 'B', numberB, limits.limitB);
		addRow(rows, customer, menu, 'C', numberC, limits.limitC);
		addRow(rows, customer, menu, 'D', numberD, limits.limitD);
		addRow(rows, customer, menu, 'E', numberE, limits.limitE);
		addRow(rows, customer, menu, 'F', numberF, limits.limitF);
		return rows;
	}

	/**
	 * A skipped letter fails only when the first menu row for that letter is marked pxRequired. An
	 * ordered letter must match a row by letter and number, and a positive limit asks for the
	 * subsidized price. Example: px 'B', number 2, limit 0 looks up row B2 and prices it at
	 * priceFull.
	 */
	private static void addRow(List<OrderRow> rows, Customer customer, Menu menu, char px, int number, int limit) throws Exception {
		if (number < 1) {
			MenuRow r = findmenuRowFirstPx(menu, px);
			if (r != null && r.pxRequired)
				throw new Exception("V objedn\u00e1vke ch\u00fdba povinn\u00fd druh jedla " + px + " - " + r.pxName);
			return;
		}
		MenuRow r = findMenuRow(menu, px, number);
		if (r == null)
			throw new Exception("Polo\u017eka " + px + number + " neexistuje v jed\u00e1lnom l\u00edstku " + menu.mealCode + " d\u0148a " + Utils.dateToStr(menu.date));
		OrderRow orderRow = createOrderRowWithPrice(customer, r, limit > 0);
		rows.add(orderRow);
	}

	private static OrderRow createOrderRowWithPrice(Customer customer, MenuRow r, boolean subvence) throws Exception {
		// The subsidy applies only when it is requested and the row has a subsidized price;
		// otherwise priceFull is used. The customer's price group code follows the same choice.
		subvence = subvence && r.priceSubvenced != null;
		OrderRow orderRow = new OrderRow();
		orderRow.pxCode = r.pxCode;
		orderRow.pxName = r.pxName;
		orderRow.number = r.number;
		orderRow.codePrice = r.codePrice;
		orderRow.code = r.code;
		orderRow.name = r.name;
		orderRow.description = r.description;
		orderRow.allergens = r.allergens;
		// A null remains becomes 0, which checkReserveRow rejects whether the menu is closed or
		// open.
		orderRow.remains = r.remains == null ? 0 : r.remains;
		orderRow.subvence = subvence;
		if (subvence) {
			orderRow.price = r.priceSubvenced;
			orderRow.censkup = customer.censkupSubvence;
		} else {
			orderRow.price = r.priceFull;
			orderRow.censkup = customer.censkupFull;
		}
		// Throws when the chosen price is missing, for example with no subsidy and a null
		// priceFull.
		if (orderRow.price == null)
			throw new Exception("Polo\u017eka " + r.pxCode + r.number + " nem\u00e1 cenu");
		return orderRow;
	}

	private static MenuRow findMenuRow(Menu menu, char px, int number) {
		String pxs = Character.toString(px);
		for (MenuRow r : menu.rows)
			if (number == r.number && pxs.equals(r.pxCode))
				return r;
		return null;
	}

	/**
	 * Only the first row of a letter is consulted, so its pxRequired stands for the whole letter.
	 */
	private static MenuRow findmenuRowFirstPx(Menu menu, char px) {
		String pxs = Character.toString(px);
		for (MenuRow r : menu.rows)
			if (pxs.equals(r.pxCode))
				return r;
		return null;
	}

	/**
	 * Starts from ZERO, so an empty list totals 0 rather than null. Each row price is non-null
	 * once createOrderRowWithPrice has returned.
	 */
	private static BigDecimal calcPrice(List<OrderRow> rows) {
		BigDecimal total = BigDecimal.ZERO;
		for (OrderRow r : rows)
			total = total.add(r.price);
		return total;
	}

	// closed menu: the item must still be in stock; open menu: zero remains means ordering has ended
	private static void checkReserveRow(List<OrderRow> rows, boolean menuClosed) throws Exception {
		for (OrderRow r : rows) {
			// On a closed menu remains must be at least 1. On an open menu only exactly 0 blocks,
			// so negative values pass.
			if (menuClosed) {
				if (r.remains < 1)
					throw new Exception("Polo\u017eka " + r.pxCode + r.number + " " + r.name + " sa u\u017e minula");
			} else {
				if (r.remains == 0)
					throw new Exception("Objedn\u00e1vanie polo\u017eky " + r.pxCode + r.number + " " + r.name + " je u\u017e ukon\u010den\u00e9");
			}
		}
	}

	private static void checkLimits(Customer customer, Limits limits, BigDecimal price) throws Exception {
		// The day limit is checked first. For example, limitAmountDay 5.00 and price 6.20 fails
		// here even if the month limit would allow it. For a month shortfall, the wording of the
		// message depends on whether the account is debit.
		if (limits.limitAmountDay.compareTo(price) < 0)
			throw new Exception("Prekro\u010den\u00fd denn\u00fd limit!\nSuma objedn\u00e1vky: " + Utils.price(price) + "\nZost\u00e1vaj\u00faci limit: "
					+ Utils.price(limits.limitAmountDay));
		if (limits.limitAmountMonth.compareTo(price) < 0)
			if (customer.isAccountDebet())
				throw new Exception("Nedostatok prostriedkov!\nSuma objedn\u00e1vky: " + Utils.price(price) + "\nAktu\u00e1lny zostatok: " + Utils.price(limits.limitAmountMonth));
			else
				throw new Exception("Prekro\u010den\u00fd mesa\u010dn\u00fd limit!\nSuma objedn\u00e1vky: " + Utils.price(price) + "\nZost\u00e1vaj\u00faci limit: "
						+ Utils.price(limits.limitAmountMonth));
	}

	/**
	 * Rebuilds rows and price from the given menu without stock, price or limit checks, and leaves
	 * the order's other fields as they are. Like resolveRows, it throws if an item no longer
	 * exists or a required letter is missing.
	 */
	public static void actualizeOrder(Customer customer, Menu menu, Order order) throws Exception {
		int numberA = order.findPxNumber('A');
		int numberB = order.findPxNumber('B');
		int numberC = order.findPxNumber('C');
		int numberD = order.findPxNumber('D');
		int numberE = order.findPxNumber('E');
		int numberF = order.findPxNumber('F');
		order.rows = resolveRows(customer, menu, numberA, numberB, numberC, numberD, numberE, numberF);
		order.price = calcPrice(order.rows);
	}

}
