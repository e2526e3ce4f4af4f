/*
 * Reads and writes canteen ordering data over JDBC through static methods that take a
 * SqlConnection, prepare SQL against the fo_* tables and map rows into the data classes.
 * Customers, canteens, meal kinds, menus with prices and remains, orders with their rows,
 * accounts, limits and survey questions flow from the read queries into those objects. loadMenu
 * chains loadLimits, loadMenuRows, loadMenuRowsPrices and optionally loadMenuRowsRemains. The
 * public write methods check the loaded order state, run their updates or inserts and then call
 * commit themselves. insertOrder writes the order header, its rows, an optional transaction and
 * the free-item counters without committing, so they become durable together. A static flag shared
 * by all callers turns off the su_naroky lookup after its first failure.
 */
package tangram.services.food;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;

import tangram.services.App;
import tangram.services.AppInfo;
import tangram.services.Prm;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.food.data.Account;
import tangram.services.food.data.AccountTransaction;
import tangram.services.food.data.Canteen;
import tangram.services.food.data.Customer;
import tangram.services.food.data.Info;
import tangram.services.food.data.Limits;
import tangram.services.food.data.Meal;
import tangram.services.food.data.Menu;
import tangram.services.food.data.MenuRow;
import tangram.services.food.data.Order;
import tangram.services.food.data.OrderRow;
import tangram.services.food.data.Question;
import tangram.services.food.data.Remain;
import tangram.services.food.data.Statistic;

/**
 * Offers only static methods, and the private constructor below blocks instances, so all state
 * lives in the database apart from the su_naroky flag near the end.
 */
public final class FoodCore {

    private FoodCore() {
    }

    /**
     * The query aggregates with MAX and has no GROUP BY, so it returns exactly one row even when
     * no FOOD.CFG.BURZA parameter exists, which is why rs.next() is not checked. In that case
     * column 2 is null and goes to Prm.getBoolean together with true. Column 1 is the database
     * clock, not the JVM clock.
     */
    public static Info loadInfo(SqlConnection connection) throws Exception {
        PreparedStatement st = connection.prepareStatement("SELECT SYSDATE,MAX(valstr) FROM tn_prm WHERE XX='FOOD.CFG.BURZA'");
        ResultSet rs = st.executeQuery();
        rs.next();
        Info info = new Info();
        info.version = AppInfo.VERSION;
        info.time = rs.getTimestamp(1);
        info.exchangeEnabled = Prm.getBoolean(rs.getString(2), true);
        connection.closeSafe(st);
        return info;
    }

    /**
     * Returns null for a card with no fo_karty row and Customer.createUnattached() when the row
     * has an empty osc. Otherwise it returns whatever loadCustomerByPid yields, which is null when
     * fo_zam has no such pid. Unlike loadCustomerSaleByCard, this method gives the osc value no
     * special treatment.
     */
    public static Customer loadCustomerByCard(SqlConnection connection, String card) throws Exception {
        PreparedStatement st = connection.prepareStatement("SELECT osc FROM fo_karty WHERE xx=?");
        st.setString(1, card);
        ResultSet rs = st.executeQuery();
        Customer customer = null;
        if (rs.next()) {
            String pid = rs.getString(1);
            if (Utils.isEmpty(pid)) {
                customer = Customer.createUnattached();
            } else {
                customer = loadCustomerByPid(connection, pid);
            }
        }
        connection.closeSafe(st);
        return customer;
    }

    /**
     * Reads one fo_zam row by pid and returns null when there is none. The LEFT OUTER JOIN to
     * fo_str keeps customers whose department has no row, leaving departmentName null. NVL makes
     * the two money limits zero when they are NULL, and getInt yields 0 for NULL subsidy-count
     * limits by JDBC rule, so a customer without configured limits gets zero allowances in
     * calcLimit and resolveLimit.
     */
    public static Customer loadCustomerByPid(SqlConnection connection, String pid) throws Exception {
        String sql = "SELECT Z.meno,Z.datumz,Z.datumk,Z.str,S.nazov,Z.miesto,Z.publicmsg,Z.kartatyp,Z.csnj,Z.csjedlo,Z.cstovar,NVL(Z.limtd,0),NVL(Z.limtm,0),Z.limjd,Z.limjm,Z.prava\n"
                + "FROM fo_zam Z\n"
                + "LEFT OUTER JOIN fo_str S ON S.xx=Z.str\n"
                + "WHERE Z.xx=?";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, pid);
        ResultSet rs = st.executeQuery();
        Customer customer = null;
        if (rs.next()) {
            customer = new Customer();
            customer.pid = pid;
            customer.name = rs.getString(1);
            customer.validFrom = rs.getDate(2);
            customer.validTo = rs.getDate(3);
            customer.department = rs.getString(4);
            customer.departmentName = rs.getString(5);
            customer.canteen = rs.getString(6);
            customer.publicMsg = rs.getString(7);
            customer.accountType = rs.getString(8);
            customer.censkupFull = rs.getString(9);
            customer.censkupSubvence = rs.getString(10);
            customer.censkupSale = rs.getString(11);
            customer.limitAmountDay = rs.getBigDecimal(12);
            customer.limitAmountMonth = rs.getBigDecimal(13);
            customer.limitCountSubvenceDay = rs.getInt(14);
            customer.limitCountSubvenceMonth = rs.getInt(15);
            String prava = rs.getString(16);
            // prava is scanned for single letters: 'A' grants orderingSelf and 'B' grants
            // orderingOthers, so "AB" sets both, "B" sets only orderingOthers, and null sets
            // neither.
            customer.orderingSelf = prava != null && prava.indexOf('A') >= 0;
            customer.orderingOthers = prava != null && prava.indexOf('B') >= 0;
            // Falling back to censkupSale means loadMenuRowsPrices finds a full-price group
            // whenever either column is filled, and skips pricing only when both are empty.
            if (Utils.isEmpty(customer.censkupFull)) {
                customer.censkupFull = customer.censkupSale;
            }
        }
        connection.closeSafe(st);
        return customer;
    }

    /**
     * Never returns null, unlike loadCustomerByCard. An unknown card, an empty osc or the "#LOCK"
     * marker written by lockCards each produce Customer.createInvalid with a reason text. Every
     * other osc is resolved by loadCustomerSaleByPid, which also never returns null, so setting
     * card afterwards cannot hit a null reference.
     */
    public static Customer loadCustomerSaleByCard(SqlConnection connection, String card, Date dateOnlyForLimits) throws Exception {
        PreparedStatement st = connection.prepareStatement("SELECT osc FROM fo_karty WHERE xx=?");
        st.setString(1, card);
        ResultSet rs = st.executeQuery();
        Customer customer = null;
        if (rs.next()) {
            String pid = rs.getString(1);
            if (Utils.isEmpty(pid)) {
                customer = Customer.createInvalid("CARD UNATTACHED");
            } else if ("#LOCK".equals(pid)) {
                customer = Customer.createInvalid("CARD LOCKED");
            } else {
                customer = loadCustomerSaleByPid(connection, pid, dateOnlyForLimits);
            }
        } else {
            customer = Customer.createInvalid("CARD UNKNOWN");
        }
        connection.closeSafe(st);
        // The card is recorded on invalid customers too, so the caller can report which card was
        // rejected.
        customer.card = card;
        return customer;
    }

    /**
     * Wraps loadCustomerByPid so that an unknown pid becomes an invalid customer that still
     * carries the pid. A null dateOnlyForLimits skips the four limit queries and leaves limits
     * unset.
     */
    public static Customer loadCustomerSaleByPid(SqlConnection connection, String pid, Date dateOnlyForLimits) throws Exception {
        Customer customer = loadCustomerByPid(connection, pid);
        if (customer == null) {
            customer = Customer.createInvalid("PID UNKNOWN");
            customer.pid = pid;
            return customer;
        }
        if (dateOnlyForLimits != null) {
            customer.limits = loadLimits(connection, dateOnlyForLimits, customer);
        }
        return customer;
    }

    /**
     * Detaches every card whose osc equals pid by writing "#LOCK" into osc, which later makes
     * loadCustomerSaleByCard answer CARD LOCKED. xc is bumped as a change counter, and xuo and xud
     * record the client and time. Returns the number of cards changed, which is 0 when the pid has
     * none; a second call for the same pid therefore returns 0, because the cards no longer
     * reference it. Commits at once.
     */
    public static int lockCards(SqlConnection connection, String pid, String notice) throws Exception {
        PreparedStatement st = connection.prepareStatement("UPDATE fo_karty SET osc=?,popis=?,xc=xc+1,xuo=?,xud=SYSDATE WHERE osc=?");
        st.setString(1, "#LOCK");
        st.setString(2, notice);
        st.setString(3, connection.getClient());
        st.setString(4, pid);
        int count = st.executeUpdate();
        connection.closeSafe(st);
        connection.commit();
        return count;
    }

    /**
     * Shares its SELECT prefix with loadCanteen and orders by code. Returns an empty list when
     * fo_miesto is empty.
     */
    public static List<Canteen> loadCanteens(SqlConnection connection) throws Exception {
        String sql = getSqlSelectForCanteens() + "ORDER BY xx";
        PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();
        List<Canteen> places = new ArrayList<>();
        while (rs.next()) {
            places.add(createCanteenFromResultSet(rs));
        }
        connection.closeSafe(st);
        return places;
    }

    /**
     * Returns null when no canteen has the given code.
     */
    public static Canteen loadCanteen(SqlConnection connection, String canteenCode) throws Exception {
        String sql = getSqlSelectForCanteens() + "WHERE xx=?";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteenCode);
        ResultSet rs = st.executeQuery();
        Canteen c = null;
        if (rs.next()) {
            c = createCanteenFromResultSet(rs);
        }
        connection.closeSafe(st);
        return c;
    }

    private static String getSqlSelectForCanteens() {
        // The trailing space lets callers append "ORDER BY" or "WHERE" directly without the
        // keywords fusing with the table name.
        return "SELECT xx,nazov,f_objtyp FROM fo_miesto ";
    }

    private static Canteen createCanteenFromResultSet(ResultSet rs) throws Exception {
        Canteen c = new Canteen();
        c.code = rs.getString(1);
        c.name = rs.getString(2);
        // Only the exact value "A" makes the canteen mandatory; null or any other text gives
        // false.
        c.mandatory = "A".equals(rs.getString(3));
        return c;
    }

    /**
     * A null or empty pid leaves customer null, which produces a menu with null limits and no
     * prices, because loadLimits returns null and loadMenuRowsPrices returns early for a null
     * customer.
     */
    public static Menu loadMenu(SqlConnection connection, Date date, String canteen, String meal, String pid, boolean loadRemains) throws Exception {
        Customer customer = null;
        if (!Utils.isEmpty(pid)) {
            customer = loadCustomerByPid(connection, pid);
        }
        return loadMenu(connection, date, canteen, meal, customer, loadRemains);
    }

    /**
     * Returns null when the canteen does not serve this meal kind or no fo_menuh header exists for
     * the date. The INSTR test joins the canteen's six druhvydaja columns with chr(1) separators
     * and looks for chr(1)||code||chr(1), so code "1" does not match inside a slot "12". The
     * closing moment is datum minus denuzav days plus casuzav minutes divided by 1440; with
     * denuzav 1 and casuzav 840 it is 14:00 on the previous day. finished compares datum plus
     * casvydajk minutes with SYSDATE.
     */
    public static Menu loadMenu(SqlConnection connection, Date date, String canteen, String meal, Customer customer, boolean loadRemains) throws Exception {
        String sql = "SELECT V.nazov,H.popis, CASE WHEN (H.datum-NVL(V.denuzav,0)+NVL(V.casuzav,0)/(24*60))<SYSDATE THEN 1 ELSE 0 END uzavrete,\n"
                + " /*po uzavierke*/\n"
                + " CASE WHEN (H.datum+V.casvydajk/(24*60))<SYSDATE THEN 1 ELSE 0 END finished /*po vydaji*/\n"
                + "FROM fo_menuh H\n"
                + "JOIN fo_druhvydaja V ON V.xx=H.druhvydaja\n"
                + "WHERE INSTR((select chr(1)||druhvydaja1||chr(1)||druhvydaja2||chr(1)||druhvydaja3||chr(1)||druhvydaja4||chr(1)||druhvydaja5||chr(1)||druhvydaja6||chr(1) from fo_miesto where xx=?),chr(1)||druhvydaja||chr(1))>0\n"
                + "AND H.druhvydaja=? AND H.datum=? ORDER BY druhvydaja";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteen);
        st.setString(2, meal);
        st.setDate(3, connection.getSqlDate(date));
        ResultSet rs = st.executeQuery();
        Menu m = null;
        if (rs.next()) {
            m = new Menu();
            m.date = date;
            m.canteenCode = canteen;
            m.mealCode = meal;
            m.mealName = rs.getString(1);
            m.notice = rs.getString(2);
            m.closed = rs.getInt(3) == 1;
            m.finished = rs.getInt(4) == 1;
            // Computed before rows and prices; with a null customer this stays null.
            m.limits = loadLimits(connection, date, customer);
            m.rows = loadMenuRows(connection, date, meal);
            // Must follow the rows assignment because it walks menu.rows. The remains step after
            // it depends on m.closed, which is set above.
            loadMenuRowsPrices(connection, m, customer);
            if (loadRemains) {
                loadMenuRowsRemains(connection, m);
            }
        }
        connection.closeSafe(st);
        return m;
    }

    /**
     * Rows depend only on date and meal kind, not on canteen, so every canteen serving the kind
     * sees the same rows. The CASE expressions pick the group name and required flag from
     * fo_druhvydaja columns by px letter A to F, and any other letter gives null. closed means
     * flg_stop holds any value, pxRequired means the required column holds any value, and remains
     * starts at 0 until loadMenuRowsRemains runs.
     */
    private static List<MenuRow> loadMenuRows(SqlConnection connection, Date date, String meal) throws Exception {
        String sql = "SELECT R.px,R.riadok,R.kod_vyuct,R.kod,R.nazov,R.popis,R.alergeny,R.hmotnost,R.flg_stop,\n"
                + " CASE WHEN R.px='A' THEN V.panazov\n"
                + "      WHEN R.px='B' THEN V.pbnazov\n"
                + "      WHEN R.px='C' THEN V.pcnazov\n"
                + "      WHEN R.px='D' THEN V.pdnazov\n"
                + "      WHEN R.px='E' THEN V.penazov\n"
                + "      WHEN R.px='F' THEN V.pfnazov\n"
                + "      ELSE null\n"
                + " END pxnazov,\n"
                + "CASE WHEN R.px='A' THEN V.papovinny WHEN R.px='B' THEN V.pbpovinny WHEN R.px='C' THEN V.pcpovinny WHEN R.px='D' THEN V.pdpovinny WHEN R.px='E' THEN V.pepovinny WHEN R.px='F' THEN V.pfpovinny ELSE null END pxpovinny\n"
                + "FROM fo_menuh H\n"
                + "JOIN fo_menur R ON R.xh=H.xx\n"
                + "LEFT JOIN fo_druhvydaja V ON V.xx=H.druhvydaja\n"
                + "WHERE H.datum=? AND H.druhvydaja=? ORDER BY R.px,R.riadok";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setDate(1, connection.getSqlDate(date));
        st.setString(2, meal);
        ResultSet rs = st.executeQuery();
        List<MenuRow> rows = new ArrayList<>();
        while (rs.next()) {
            MenuRow r = new MenuRow();
            r.pxCode = rs.getString(1);
            r.number = rs.getInt(2);
            r.codePrice = rs.getString(3);
            r.code = rs.getString(4);
            r.name = rs.getString(5);
            r.description = rs.getString(6);
            r.allergens = rs.getString(7);
            r.weights = rs.getString(8);
            r.closed = rs.getString(9) != null;
            r.pxName = rs.getString(10);
            r.pxRequired = rs.getString(11) != null;
            r.remains = 0;
            rows.add(r);
        }
        connection.closeSafe(st);
        return rows;
    }

    /**
     * Fills priceFull for each row from the full price group and priceSubvenced only when a
     * subsidy group is set. With no customer or an empty full group, rows keep their current
     * prices. One statement serves every lookup, which works because re-executing a JDBC statement
     * closes its previous result set; it is closed once after the loop.
     */
    public static void loadMenuRowsPrices(SqlConnection connection, Menu menu, Customer customer) throws Exception {
        if (customer == null || Utils.isEmpty(customer.censkupFull)) {
            return;
        }
        String censkupFull = customer.censkupFull;
        String censkupSubvence = customer.censkupSubvence;
        // Normalising an empty group to null lets the loop decide with a single null check.
        if (Utils.isEmpty(censkupSubvence)) {
            censkupSubvence = null;
        }
        PreparedStatement st = createStatementForPrice(connection);
        java.sql.Date sqlDate = connection.getSqlDate(menu.date);
        for (MenuRow r : menu.rows) {
            r.priceFull = getPrice(st, sqlDate, censkupFull, r.codePrice);
            if (censkupSubvence != null) {
                r.priceSubvenced = getPrice(st, sqlDate, censkupSubvence, r.codePrice);
            }
        }
        connection.closeSafe(st);
    }

    public static PreparedStatement createStatementForPrice(SqlConnection connection) throws Exception {
        // Candidate prices must be of type A or B, valid on the given date and in the given group.
        // Ordering by net price after the percentage discount zl_t puts the cheapest first, and a
        // newer datum_od breaks ties. For example, cm_bdph 10 with zl_t 20 ranks as 8 and precedes
        // cm_bdph 9 with no discount. getPrice then reads cm_sdph from the first row.
        String sql = "SELECT cm_sdph FROM tovceny WHERE typceny IN('A','B') AND ? BETWEEN datum_od and datum_do AND censkup=? AND kod=? ORDER BY cm_bdph*(1-NVL(zl_t,0)/100) ASC, datum_od DESC";
        return connection.prepareStatement(sql);
    }

    /**
     * Binds the date, group and code into a statement from createStatementForPrice and returns
     * cm_sdph of the first row, or null when no price matches. The statement stays open because it
     * belongs to the caller, who may reuse it for the next row.
     */
    public static BigDecimal getPrice(PreparedStatement st, java.sql.Date date, String censkup, String code) throws Exception {
        st.setDate(1, date);
        st.setString(2, censkup);
        st.setString(3, code);
        ResultSet rs = st.executeQuery();
        BigDecimal price = null;
        if (rs.next()) {
            price = rs.getBigDecimal(1);
        }
        return price;
    }

    private static void loadMenuRowsRemains(SqlConnection connection, Menu menu) throws Exception {
        if (!menu.closed) {
            // before closing time: -1 means unlimited, stopped rows have nothing left
            for (MenuRow r : menu.rows) {
                r.remains = r.closed ? 0 : -1;
            }
            return;
        }
        // After closing, each row's remains is pocet minus vydane from fo_volne for the same date,
        // canteen, meal, group and row number. NVL treats missing counts as zero.
        String sql = "SELECT NVL(pocet,0)-NVL(vydane,0) zostatok FROM fo_volne WHERE datum=? AND miesto=? AND druhvydaja=? AND px=? AND riadok=?";
        PreparedStatement st = connection.prepareStatement(sql);
        for (MenuRow r : menu.rows) {
            st.setDate(1, connection.getSqlDate(menu.date));
            st.setString(2, menu.canteenCode);
            st.setString(3, menu.mealCode);
            st.setString(4, r.pxCode);
            st.setInt(5, r.number);
            ResultSet rs = st.executeQuery();
            // A row without a fo_volne entry ends with 0 remaining.
            int remains = 0;
            if (rs.next()) {
                remains = rs.getInt(1);
                // Over-issued rows are clamped, so pocet 5 and vydane 7 give -2, which is reported
                // as 0.
                if (remains < 0) {
                    remains = 0;
                }
            }
            r.remains = remains;
        }
        connection.closeSafe(st);
    }

    /**
     * The single placeholder sits inside getSqlSelectForMeals and receives the canteen. Only meals
     * whose serving end is still ahead are listed, earliest end first. The first of them is marked
     * actual, and an empty list marks nothing.
     */
    public static List<Meal> loadMealsMenu(SqlConnection connection, String canteen) throws Exception {
        String sql = getSqlSelectForMeals() + "WHERE koniec>=SYSDATE ORDER BY koniec,nazov";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteen);
        ResultSet rs = st.executeQuery();
        List<Meal> meals = new ArrayList<>();
        while (rs.next()) {
            meals.add(createMealFromResultSet(rs));
        }
        connection.closeSafe(st);
        if (!meals.isEmpty()) {
            meals.get(0).actual = true;
        }
        return meals;
    }

    /**
     * Keeps meals up to three hours past their serving end (3/24 of a day). The actual meal is the
     * first one not yet finished, or the last one listed when all are finished, so a non-empty
     * list always has exactly one actual meal.
     */
    public static List<Meal> loadMealsDelivery(SqlConnection connection, String canteen) throws Exception {
        String sql = getSqlSelectForMeals() + "WHERE koniec>=SYSDATE-(3/24) ORDER BY koniec,nazov";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteen);
        ResultSet rs = st.executeQuery();
        List<Meal> meals = new ArrayList<>();
        Meal actualMeal = null;
        while (rs.next()) {
            Meal m = createMealFromResultSet(rs);
            meals.add(m);
            if (actualMeal == null && !m.finished) {
                actualMeal = m;
            }
        }
        connection.closeSafe(st);
        if (actualMeal == null && !meals.isEmpty()) {
            actualMeal = meals.get(meals.size() - 1);
        }
        if (actualMeal != null) {
            actualMeal.actual = true;
        }
        return meals;
    }

    public static List<Meal> loadMealsActual(SqlConnection connection, String canteen) throws Exception {
        // Narrows loadMealsDelivery further to meals that start no later than one hour from now
        // (1/24 of a day), using the same rule for choosing the actual meal.
        String sql = getSqlSelectForMeals() + "WHERE zaciatok<=SYSDATE+(1/24) AND koniec>=SYSDATE-(3/24) ORDER BY koniec,nazov";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteen);
        ResultSet rs = st.executeQuery();
        List<Meal> meals = new ArrayList<>();
        Meal actualMeal = null;
        while (rs.next()) {
            Meal m = createMealFromResultSet(rs);
            meals.add(m);
            if (actualMeal == null && !m.finished) {
                actualMeal = m;
            }
        }
        connection.closeSafe(st);
        if (actualMeal == null && !meals.isEmpty()) {
            actualMeal = meals.get(meals.size() - 1);
        }
        if (actualMeal != null) {
            actualMeal.actual = true;
        }
        return meals;
    }

    public static List<Meal> loadMealsExchange(SqlConnection connection, String canteen) throws Exception {
        // Selects meals past their ordering close but not yet past their serving end, the window
        // in which exchangeOnOrder accepts orders; no meal is marked actual here.
        String sql = getSqlSelectForMeals() + "WHERE koniec>=SYSDATE AND uzav<SYSDATE ORDER BY koniec,nazov";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteen);
        ResultSet rs = st.executeQuery();
        List<Meal> meals = new ArrayList<>();
        while (rs.next()) {
            meals.add(createMealFromResultSet(rs));
        }
        connection.closeSafe(st);
        return meals;
    }

    /**
     * The inner query computes zaciatok, koniec and uzav as date-times from datum plus minute
     * offsets, so callers can filter the outer query by these aliases. The canteen check uses the
     * same chr(1)-delimited INSTR test as loadMenu, and its placeholder is the only one. The two
     * flag columns share the alias uzavrete, which does no harm because createMealFromResultSet
     * reads by position. The returned text ends with ") " so callers append WHERE directly.
     */
    private static String getSqlSelectForMeals() {
        String sql = "SELECT druhvydaja,nazov,popis,datum,casvydajz,casvydajk,casuzav,denuzav,\n"
                + " CASE WHEN uzav<SYSDATE THEN 1 ELSE 0 END uzavrete /*po uzavierke*/,\n"
                + " CASE WHEN koniec<SYSDATE THEN 1 ELSE 0 END uzavrete /*po vydaji*/\n"
                + "FROM(SELECT M.druhvydaja,M.datum,M.popis,V.nazov,V.casvydajz,V.casvydajk,V.casuzav,V.denuzav,\n"
                + " (M.datum+V.casvydajz/(24*60)) zaciatok,\n"
                + " (M.datum+V.casvydajk/(24*60)) koniec,\n"
                + " (M.datum-NVL(V.denuzav,0)+NVL(V.casuzav,0)/(24*60))uzav\n"
                + "FROM fo_menuh M\n"
                + "JOIN fo_druhvydaja V ON V.xx=M.druhvydaja\n"
                + "WHERE INSTR((select chr(1)||druhvydaja1||chr(1)||druhvydaja2||chr(1)||druhvydaja3||chr(1)||druhvydaja4||chr(1)||druhvydaja5||chr(1)||druhvydaja6||chr(1) miesta from fo_miesto where xx=?),chr(1)||druhvydaja||chr(1))>0\n"
                + ") ";
        return sql;
    }

    private static Meal createMealFromResultSet(ResultSet rs) throws Exception {
        Meal m = new Meal();
        m.code = rs.getString(1);
        m.name = rs.getString(2);
        m.notice = rs.getString(3);
        m.date = rs.getDate(4);
        m.minutesStart = rs.getInt(5);
        m.minutesEnd = rs.getInt(6);
        m.minutesClose = rs.getInt(7);
        m.dayClose = rs.getInt(8);
        // Column 9 is 1 after the ordering close and column 10 is 1 after the serving end; any
        // other value gives false.
        m.closed = rs.getInt(9) == 1;
        m.finished = rs.getInt(10) == 1;
        m.actual = false;
        return m;
    }

    /**
     * Builds its WHERE clause only from arguments that are non-null and, for strings, non-empty,
     * so passing all nulls lists every order. Each order then loads its rows with a separate
     * query.
     */
    public static List<Order> loadOrdersAll(SqlConnection connection, String pid, Date date, String canteen, String meal) throws Exception {
        StringBuilder filter = new StringBuilder();
        boolean setDatum = addFilter(filter, "O.datum", date);
        boolean setOsc = addFilter(filter, "O.osc", pid);
        boolean setMiesto = addFilter(filter, "O.miesto", canteen);
        boolean setVydaj = addFilter(filter, "O.druhvydaja", meal);
        String sql = getSqlSelectForOrders(filter.toString(), "ORDER BY koniec,xx");
        PreparedStatement st = connection.prepareStatement(sql);
        // Parameters are bound in the same order as the addFilter calls above, so the indexes
        // match the placeholders; reordering either sequence would shift the bindings.
        int s = 1;
        if (setDatum) {
            st.setDate(s++, connection.getSqlDate(date));
        }
        if (setOsc) {
            st.setString(s++, pid);
        }
        if (setMiesto) {
            st.setString(s++, canteen);
        }
        if (setVydaj) {
            st.setString(s++, meal);
        }
        ResultSet rs = st.executeQuery();
        List<Order> orders = new ArrayList<>();
        while (rs.next()) {
            orders.add(createOrderFromResultSet(connection, rs));
        }
        connection.closeSafe(st);
        return orders;
    }

    /**
     * Appends "field=?" joined by " AND " and reports whether a placeholder was added. For
     * example, a date, a null pid and a canteen produce "O.datum=? AND O.miesto=?" with results
     * true, false, true.
     */
    private static boolean addFilter(StringBuilder filter, String field, Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return false;
        }
        if (filter.length() != 0) {
            filter.append(" AND ");
        }
        filter.append(field);
        filter.append("=?");
        return true;
    }

    /**
     * Filters only by owner inside and by serving end outside, so cancelled and delivered orders
     * whose meal has not ended are included.
     */
    public static List<Order> loadOrdersActual(SqlConnection connection, String pid) throws Exception {
        String sql = getSqlSelectForOrders("O.osc=?", "WHERE koniec>=SYSDATE ORDER BY koniec,xx");
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, pid);
        ResultSet rs = st.executeQuery();
        List<Order> orders = new ArrayList<>();
        while (rs.next()) {
            orders.add(createOrderFromResultSet(connection, rs));
        }
        connection.closeSafe(st);
        return orders;
    }

    public static List<Order> loadOrdersDelivery(SqlConnection connection, String pid, Date date, String canteen, String meal) throws Exception {
        // Selects the owner's orders for one date, canteen and meal that are neither cancelled nor
        // delivered.
        String sql = getSqlSelectForOrders("O.storno IS NULL AND O.vydana IS NULL AND O.datum=? AND O.osc=? AND O.miesto=? AND O.druhvydaja=?", "ORDER BY koniec,xx");
        PreparedStatement st = connection.prepareStatement(sql);
        st.setDate(1, connection.getSqlDate(date));
        st.setString(2, pid);
        st.setString(3, canteen);
        st.setString(4, meal);
        ResultSet rs = st.executeQuery();
        List<Order> orders = new ArrayList<>();
        while (rs.next()) {
            orders.add(createOrderFromResultSet(connection, rs));
        }
        connection.closeSafe(st);
        return orders;
    }

    public static List<Order> loadOrdersExchange(SqlConnection connection, String pid, Date date, String canteen, String meal) throws Exception {
        // Lists orders of any owner that are offered on the exchange, not cancelled and not
        // delivered, and whose meal has not ended, oldest change first via xd (xud, else xid). pid
        // is the prospective taker, not the owner: owner names are cleared and each order is
        // repriced for the taker against the menu. It throws when the taker or the menu is
        // missing.
        String sql = getSqlSelectForOrders("O.storno IS NULL AND O.vydana IS NULL AND O.burza IS NOT NULL AND O.miesto=? AND O.druhvydaja=? AND O.datum=?", "WHERE koniec>=SYSDATE ORDER BY xd");
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteen);
        st.setString(2, meal);
        st.setDate(3, connection.getSqlDate(date));
        ResultSet rs = st.executeQuery();
        List<Order> orders = new ArrayList<>();
        while (rs.next()) {
            Order o = createOrderFromResultSet(connection, rs);
            o.name = null;
            orders.add(o);
        }
        connection.closeSafe(st);
        Customer customer = loadCustomerByPid(connection, pid);
        if (customer == null) {
            throw new Exception("OSČ " + pid + " neexistuje");
        }
        Menu menu = loadMenu(connection, date, canteen, meal, pid, false);
        if (menu == null) {
            throw new Exception("Neexistuje jedálny lístok " + meal + " dňa " + Utils.dateToStr(date) + " pre jedáleň " + canteen);
        }
        for (Order o : orders) {
            actualizeOrder(customer, menu, o);
        }
        return orders;
    }

    /**
     * Clears the price first, so an order that OrderCreator cannot reprice ends up with no price
     * instead of its old one. Any Throwable is logged and swallowed, so one failing order does not
     * abort the whole list.
     */
    private static void actualizeOrder(Customer customer, Menu menu, Order order) throws Exception {
        try {
            order.price = null;
            OrderCreator.actualizeOrder(customer, menu, order);
        } catch (Throwable e) {
            App.logError(e);
        }
    }

    /**
     * Returns null when no order has this id, which callers turn into "Objednávka bola zmazaná".
     */
    private static Order loadOrder(SqlConnection connection, String id) throws Exception {
        String sql = getSqlSelectForOrders("O.xx=?", null);
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        Order o = null;
        if (rs.next()) {
            o = createOrderFromResultSet(connection, rs);
        }
        connection.closeSafe(st);
        return o;
    }

    /**
     * filterSubselect goes inside the subquery, where the O., Z., M. and V. aliases exist, while
     * outsideWhereOrder goes after it and can use computed aliases such as koniec and xd. For
     * example, ("O.osc=?", "WHERE koniec>=SYSDATE ORDER BY koniec,xx") filters by owner inside and
     * by end time outside. The objednavanie column is 1 while the ordering close is still ahead.
     */
    private static String getSqlSelectForOrders(String filterSubselect, String outsideWhereOrder) {
        String sql = "SELECT xx,datum,osc,oscnazov,miesto,miestonazov,vydaj,vydajnazov,suma,transakcia,volne,storno,burza,vydana,\n"
                + " CASE WHEN uzav<SYSDATE THEN 0 ELSE 1 END objednavanie, /*objednavanie povolene ak nie je po uzavierke*/\n"
                + " xd\n"
                + "FROM(SELECT O.xx,O.datum,O.osc,Z.meno oscnazov,O.miesto,M.nazov miestonazov,O.druhvydaja vydaj,V.nazov vydajnazov,O.suma,O.transakcia,O.volne,O.storno,O.burza,O.vydana,\n"
                + " (O.datum-NVL(V.denuzav,0)+NVL(V.casuzav,0)/(24*60))uzav,\n"
                + " (O.datum+V.casvydajk/(24*60)) koniec,\n"
                + " NVL(O.xud,O.xid) xd\n"
                + "FROM fo_objh O\n"
                + "JOIN fo_druhvydaja V ON V.xx=O.druhvydaja\n"
                + "LEFT JOIN fo_zam Z ON Z.xx=O.osc\n"
                + "LEFT JOIN fo_miesto M ON M.xx=O.miesto\n";
        if (!Utils.isEmpty(filterSubselect)) {
            sql += "WHERE " + filterSubselect;
        }
        sql += ")";
        if (!Utils.isEmpty(outsideWhereOrder)) {
            sql += "\n" + outsideWhereOrder;
        }
        return sql;
    }

    /**
     * The storno, burza, vydana and volne flags are true for any non-null value. Rows are loaded
     * with a nested query on the same connection while the outer result set is still open.
     */
    private static Order createOrderFromResultSet(SqlConnection connection, ResultSet rs) throws Exception {
        Order o = new Order();
        o.id = rs.getString(1);
        o.date = rs.getDate(2);
        o.pid = rs.getString(3);
        o.name = rs.getString(4);
        o.canteenCode = rs.getString(5);
        o.canteenName = rs.getString(6);
        o.mealCode = rs.getString(7);
        o.mealName = rs.getString(8);
        o.price = rs.getBigDecimal(9);
        o.transaction = rs.getString(10);
        o.freeFoods = rs.getString(11) != null;
        o.storno = rs.getString(12) != null;
        o.exchange = rs.getString(13) != null;
        o.delivered = rs.getString(14) != null;
        o.ordering = rs.getInt(15) == 1;
        o.rows = loadOrderRows(connection, o.id);
        return o;
    }

    /**
     * Order rows pick up name, description and allergens from the matching menu row by date, meal
     * kind, group and row number. LEFT JOINs keep an order row whose menu row is gone, leaving
     * those fields null. A NULL cena reads as zero. Rows are ordered by group letter only.
     */
    private static List<OrderRow> loadOrderRows(SqlConnection connection, String id) throws Exception {
        String sql = "SELECT R.px,R.riadok,R.kod,R.kod_vyuct,NVL(R.cena,0),R.cs,R.dotacia,MR.nazov,MR.popis,MR.alergeny,\n"
                + " CASE WHEN R.px='A' THEN V.panazov\n"
                + "      WHEN R.px='B' THEN V.pbnazov\n"
                + "      WHEN R.px='C' THEN V.pcnazov\n"
                + "      WHEN R.px='D' THEN V.pdnazov\n"
                + "      WHEN R.px='E' THEN V.penazov\n"
                + "      WHEN R.px='F' THEN V.pfnazov\n"
                + "      ELSE null\n"
                + " END pxnazov\n"
                + "FROM fo_objh H\n"
                + "JOIN fo_objr R ON R.xh=H.xx\n"
                + "LEFT JOIN fo_menuh MH ON MH.datum=H.datum AND MH.druhvydaja=H.druhvydaja\n"
                + "LEFT JOIN fo_menur MR ON MR.xh=MH.xx AND MR.px=R.px AND MR.riadok=R.riadok\n"
                + "LEFT JOIN fo_druhvydaja V ON V.xx=H.druhvydaja\n"
                + "WHERE H.xx=? ORDER BY R.px";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        List<OrderRow> rows = new ArrayList<>();
        while (rs.next()) {
            OrderRow r = new OrderRow();
            r.pxCode = rs.getString(1);
            r.number = rs.getInt(2);
            r.code = rs.getString(3);
            r.codePrice = rs.getString(4);
            r.price = rs.getBigDecimal(5);
            r.censkup = rs.getString(6);
            r.subvence = rs.getString(7) != null;
            r.name = rs.getString(8);
            r.description = rs.getString(9);
            r.allergens = rs.getString(10);
            r.pxName = rs.getString(11);
            rows.add(r);
        }
        connection.closeSafe(st);
        return rows;
    }

    /**
     * OrderCreator builds the order. delivered is set before insertOrder so that vydana is written
     * with the header. The single commit covers header, rows, transaction and free-item counters.
     */
    public static Order createOrder(SqlConnection connection, Date date, String pid, String card, String canteen, String meal, BigDecimal price, int pa, int pb, int pc, int pd, int pe, int pf, boolean delivered) throws Exception {
        Order o = OrderCreator.newOrder(connection, date, pid, card, canteen, meal, price, pa, pb, pc, pd, pe, pf);
        o.delivered = delivered;
        insertOrder(connection, o);
        connection.commit();
        return o;
    }

    /**
     * Cancellation is allowed only while ordering is still open and the order is not cancelled,
     * not on the exchange and not delivered. The checks run on the freshly loaded row, and the
     * returned object reflects the state after commit.
     */
    public static Order stornoOrder(SqlConnection connection, String id) throws Exception {
        Order o = loadOrder(connection, id);
        if (o == null) {
            throw new Exception("Objednávka bola zmazaná");
        }
        if (!o.ordering) {
            throw new Exception("Objednávanie je uzatvorené");
        }
        if (o.storno) {
            throw new Exception("Objednávka už je stornovaná");
        }
        if (o.exchange) {
            throw new Exception("Objednávka je v burze");
        }
        if (o.delivered) {
            throw new Exception("Objednávka je vydaná");
        }
        stornoOrderAndTransaction(connection, o);
        connection.commit();
        o.storno = true;
        return o;
    }

    /**
     * The header update must touch exactly one row, otherwise the statement is closed and an
     * exception is raised. A linked fo_trans row is cancelled too so the charge stops counting in
     * loadAccountStav and the statistics queries, which skip cancelled transactions. No commit
     * happens here; stornoOrder and exchangeOrder commit.
     */
    private static void stornoOrderAndTransaction(SqlConnection connection, Order o) throws Exception {
        PreparedStatement st = connection.prepareStatement("UPDATE fo_objh SET storno='A',xc=xc+1,xuo=?,xud=SYSDATE WHERE xx=?");
        st.setString(1, connection.getClient());
        st.setString(2, o.id);
        if (st.executeUpdate() != 1) {
            connection.closeSafe(st);
            throw new Exception("Zlyhal zápis do objednávky");
        }
        connection.closeSafe(st);
        if (!Utils.isEmpty(o.transaction)) {
            st = connection.prepareStatement("UPDATE fo_trans SET storno='A',xc=xc+1,xuo=?,xud=SYSDATE WHERE xx=?");
            st.setString(1, connection.getClient());
            st.setString(2, o.transaction);
            st.executeUpdate();
            connection.closeSafe(st);
        }
    }

    /**
     * Offering on the exchange requires ordering to be closed already and the order to be live,
     * not offered and not delivered. The update must hit exactly one row before the commit.
     */
    public static Order exchangeOnOrder(SqlConnection connection, String id) throws Exception {
        Order o = loadOrder(connection, id);
        if (o == null) {
            throw new Exception("Objednávka bola zmazaná");
        }
        if (o.ordering) {
            throw new Exception("Objednávanie ešte nie je uzatvorené");
        }
        if (o.storno) {
            throw new Exception("Objednávka je stornovaná");
        }
        if (o.exchange) {
            throw new Exception("Objednávka už je v burze");
        }
        if (o.delivered) {
            throw new Exception("Objednávka je vydaná");
        }
        PreparedStatement st = connection.prepareStatement("UPDATE fo_objh SET burza='A',xc=xc+1,xuo=?,xud=SYSDATE WHERE xx=?");
        st.setString(1, connection.getClient());
        st.setString(2, id);
        if (st.executeUpdate() != 1) {
            connection.closeSafe(st);
            throw new Exception("Zlyhal zápis do objednávky");
        }
        connection.closeSafe(st);
        connection.commit();
        o.exchange = true;
        return o;
    }

    /**
     * Withdrawing from the exchange needs the same closed ordering window and a live order that is
     * currently offered. It clears burza and commits.
     */
    public static Order exchangeOffOrder(SqlConnection connection, String id) throws Exception {
        Order o = loadOrder(connection, id);
        if (o == null) {
            throw new Exception("Objednávka bola zmazaná");
        }
        if (o.ordering) {
            throw new Exception("Objednávanie ešte nie je uzatvorené");
        }
        if (o.storno) {
            throw new Exception("Objednávka je stornovaná");
        }
        if (!o.exchange) {
            throw new Exception("Objednávka nie je v burze");
        }
        if (o.delivered) {
            throw new Exception("Objednávka je vydaná");
        }
        PreparedStatement st = connection.prepareStatement("UPDATE fo_objh SET burza=NULL,xc=xc+1,xuo=?,xud=SYSDATE WHERE xx=?");
        st.setString(1, connection.getClient());
        st.setString(2, id);
        if (st.executeUpdate() != 1) {
            connection.closeSafe(st);
            throw new Exception("Zlyhal zápis do objednávky");
        }
        connection.closeSafe(st);
        connection.commit();
        o.exchange = false;
        return o;
    }

    /**
     * The taker pid must differ from the current owner. OrderCreator builds the taker's order from
     * the original, the original and its transaction are cancelled, and the new order is inserted;
     * the single commit at the end makes all three steps one unit.
     */
    public static Order exchangeOrder(SqlConnection connection, String id, String pid, BigDecimal price, String card) throws Exception {
        Order orderOrig = loadOrder(connection, id);
        if (orderOrig == null) {
            throw new Exception("Objednávka bola zmazaná");
        }
        if (orderOrig.storno) {
            throw new Exception("Objednávka je stornovaná");
        }
        if (!orderOrig.exchange) {
            throw new Exception("Objednávka nie je v burze");
        }
        if (orderOrig.delivered) {
            throw new Exception("Objednávka je vydaná");
        }
        if (pid.equals(orderOrig.pid)) {
            throw new Exception("Objednávka už je na OSČ " + pid);
        }
        Order orderNew = OrderCreator.fromExchange(connection, orderOrig, pid, price, card);
        stornoOrderAndTransaction(connection, orderOrig);
        insertOrder(connection, orderNew);
        connection.commit();
        return orderNew;
    }

    /**
     * Delivery is refused only for cancelled or already delivered orders, regardless of the
     * ordering window. Clearing burza in the same update takes a delivered order off the exchange.
     */
    public static Order deliverOrder(SqlConnection connection, String id) throws Exception {
        Order o = loadOrder(connection, id);
        if (o == null) {
            throw new Exception("Objednávka bola zmazaná");
        }
        if (o.storno) {
            throw new Exception("Objednávka je stornovaná");
        }
        if (o.delivered) {
            throw new Exception("Objednávka je vydaná");
        }
        PreparedStatement st = connection.prepareStatement("UPDATE fo_objh SET vydana='A',burza=NULL,xc=xc+1,xuo=?,xud=SYSDATE WHERE xx=?");
        st.setString(1, connection.getClient());
        st.setString(2, id);
        if (st.executeUpdate() != 1) {
            connection.closeSafe(st);
            throw new Exception("Zlyhal zápis do objednávky");
        }
        connection.closeSafe(st);
        connection.commit();
        o.delivered = true;
        o.exchange = false;
        return o;
    }

    /**
     * Lists the customer's transactions dated from the first day of the given month to its end,
     * newest first. The time is datum plus cas minutes. LEFT JOINs keep transactions without an
     * order, such as credits, with null canteen and meal. Account.setAll receives the full list.
     */
    public static Account loadAccount(SqlConnection connection, String pid, int year, int month) throws Exception {
        Date from = Utils.dateCreate(year, month, 1);
        Date to = Utils.dateMonthEnd(from);
        String sql = "SELECT T.datum+NVL(T.cas,0)/(24*60),T.karta,T.druh,NVL(T.suma,0),T.storno,O.miesto,M.nazov,O.druhvydaja,V.nazov\n"
                + "FROM fo_trans T\n"
                + "LEFT JOIN fo_objh O ON O.xx=T.objxx\n"
                + "LEFT JOIN fo_druhvydaja V ON V.xx=O.druhvydaja\n"
                + "LEFT JOIN fo_miesto M ON M.xx=O.miesto\n"
                + "WHERE T.osc=? AND T.datum BETWEEN ? AND ?\n"
                + "ORDER BY T.datum DESC,T.xx DESC";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, pid);
        st.setDate(2, connection.getSqlDate(from));
        st.setDate(3, connection.getSqlDate(to));
        ResultSet rs = st.executeQuery();
        List<AccountTransaction> transactions = new ArrayList<>();
        while (rs.next()) {
            AccountTransaction t = new AccountTransaction();
            t.time = rs.getTimestamp(1);
            t.card = rs.getString(2);
            t.setKindCode(rs.getString(3));
            t.price = rs.getBigDecimal(4);
            t.storno = rs.getString(5) != null;
            t.canteenCode = rs.getString(6);
            t.canteenName = rs.getString(7);
            t.mealCode = rs.getString(8);
            t.mealName = rs.getString(9);
            transactions.add(t);
        }
        connection.closeSafe(st);
        Account account = new Account();
        account.setAll(transactions);
        return account;
    }


    private static void insertOrder(SqlConnection connection, Order o) throws Exception {
        Statistic s = calcStatistic(o.rows);
        // compareTo ignores scale, so 3.5 and 3.50 match, and the order is rejected before any
        // insert when the row sum differs from the order price.
        if (s.amountFull.add(s.amountSubvence).compareTo(o.price) != 0) {
            throw new Exception("Suma položiek nesedí so sumou objednávky");
        }
        // The id and transaction are cleared so that the values read back below come only from
        // this insert.
        o.id = null;
        o.transaction = null;
        // The header key comes from fo_obj_seq formatted as a zero-padded 16-digit string and is
        // read back through the Oracle return parameter. The subsidy counts da to df store the
        // calcStatistic result.
        String sql = "INSERT INTO fo_objh(xx,xio,xid,osc,str,miesto,datum,druhvydaja,volne,vydana,suma,nsuma,dsuma,da,db,dc,dd,de,df)\n"
                + "VALUES(TO_CHAR(fo_obj_seq.NEXTVAL,'FM0000000000000000'),?,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n"
                + "RETURNING xx INTO ?";
        OraclePreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, connection.getClient());
        st.setString(2, o.pid);
        st.setString(3, o.department);
        st.setString(4, o.canteenCode);
        st.setDate(5, connection.getSqlDate(o.date));
        st.setString(6, o.mealCode);
        st.setString(7, o.freeFoods ? "A" : null);
        st.setString(8, o.delivered ? "A" : null);
        st.setBigDecimal(9, o.price);
        st.setBigDecimal(10, s.amountFull);
        st.setBigDecimal(11, s.amountSubvence);
        st.setInt(12, s.countSubvenceA);
        st.setInt(13, s.countSubvenceB);
        st.setInt(14, s.countSubvenceC);
        st.setInt(15, s.countSubvenceD);
        st.setInt(16, s.countSubvenceE);
        st.setInt(17, s.countSubvenceF);
        st.registerReturnParameter(18, Types.VARCHAR);
        st.execute();
        ResultSet rs = st.getReturnResultSet();
        if (rs.next()) {
            o.id = rs.getString(1);
        }
        if (Utils.isEmpty(o.id)) {
            throw new Exception("Prázdne ID objednávky");
        }
        connection.closeSafe(st);
        // Rows need the new header id, so they are inserted only after it is read back. A
        // transaction is written only for mandatory orders, and free-item counters are consumed
        // only for free orders that do not come from the exchange. Nothing is committed here.
        insertRows(connection, o);
        if (o.mandatory) {
            insertTransaction(connection, o, s);
        }
        if (o.freeFoods && !o.fromExchange) {
            updateFrees(connection, o);
        }
    }

    /**
     * Each row gets its own key from getNewXx and links to the header through xh. One statement is
     * reused for all rows.
     */
    private static void insertRows(SqlConnection connection, Order o) throws Exception {
        String sql = "INSERT INTO fo_objr(xh,xx,xio,xid,px,riadok,kod,kod_vyuct,cena,cs,dotacia)\n"
                + "VALUES(?,?,?,SYSDATE,?,?,?,?,?,?,?)\n";
        PreparedStatement st = connection.prepareStatement(sql);
        for (OrderRow r : o.rows) {
            st.setString(1, o.id);
            st.setString(2, connection.getNewXx());
            st.setString(3, connection.getClient());
            st.setString(4, r.pxCode);
            st.setInt(5, r.number);
            st.setString(6, r.code);
            st.setString(7, r.codePrice);
            st.setBigDecimal(8, r.price);
            st.setString(9, r.censkup);
            st.setString(10, r.subvence ? "A" : null);
            st.executeUpdate();
        }
        connection.closeSafe(st);
    }

    /**
     * Writes the charge as a fo_trans row with druh "O" and the negated order price, so a price of
     * 3.50 is stored as -3.50, alongside the full and subsidized split and per-group counts. The
     * new 10-digit key is read back, must be non-empty and is then stored on the header through
     * updateOrderTransaction.
     */
    private static void insertTransaction(SqlConnection connection, Order o, Statistic s) throws Exception {
        String sql = "INSERT INTO fo_trans(xx,xio,xid,origmodul,druh,device,objxx,datum,osc,karta,str,suma,nsuma,dsuma,da,db,dc,dd,de,df)\n"
                + "VALUES(TO_CHAR(fo_trans_seq.NEXTVAL,'FM0000000000'),?,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n"
                + "RETURNING xx INTO ?";
        OraclePreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, connection.getClient());
        st.setString(2, "B");
        st.setString(3, "O");
        st.setString(4, connection.getClient());
        st.setString(5, o.id);
        st.setDate(6, connection.getSqlDate(o.date));
        st.setString(7, o.pid);
        st.setString(8, o.card);
        st.setString(9, o.department);
        st.setBigDecimal(10, o.price.negate());
        st.setBigDecimal(11, s.amountFull);
        st.setBigDecimal(12, s.amountSubvence);
        st.setInt(13, s.countSubvenceA);
        st.setInt(14, s.countSubvenceB);
        st.setInt(15, s.countSubvenceC);
        st.setInt(16, s.countSubvenceD);
        st.setInt(17, s.countSubvenceE);
        st.setInt(18, s.countSubvenceF);
        st.registerReturnParameter(19, Types.VARCHAR);
        st.execute();
        ResultSet rs = st.getReturnResultSet();
        if (rs.next()) {
            o.transaction = rs.getString(1);
        }
        if (Utils.isEmpty(o.transaction)) {
            throw new Exception("Prázdne XX transakcie");
        }
        connection.closeSafe(st);
        updateOrderTransaction(connection, o.id, o.transaction);
    }

    /**
     * Links the header to its charge; anything other than exactly one updated row raises an
     * exception.
     */
    private static void updateOrderTransaction(SqlConnection connection, String id, String transaction) throws Exception {
        PreparedStatement st = connection.prepareStatement("UPDATE fo_objh SET transakcia=? WHERE xx=?");
        st.setString(1, transaction);
        st.setString(2, id);
        if (st.executeUpdate() != 1) {
            throw new Exception("Zlyhal zápis do objednávky");
        }
        connection.closeSafe(st);
    }

    /**
     * Splits row prices into full and subsidized sums and counts subsidized rows per group letter.
     * For example, a subsidized A row at 1.20 and a full B row at 2.00 give amountSubvence 1.20,
     * amountFull 2.00 and countSubvenceA 1. A subsidized row with a letter outside A to F adds to
     * the amount but to no count.
     */
    private static Statistic calcStatistic(List<OrderRow> rows) {
        Statistic s = new Statistic();
        s.amountFull = BigDecimal.ZERO;
        s.amountSubvence = BigDecimal.ZERO;
        for (OrderRow r : rows) {
            if (r.subvence) {
                s.amountSubvence = s.amountSubvence.add(r.price);
                char px = r.getPx();
                if (px == 'A') {
                    s.countSubvenceA++;
                } else if (px == 'B') {
                    s.countSubvenceB++;
                } else if (px == 'C') {
                    s.countSubvenceC++;
                } else if (px == 'D') {
                    s.countSubvenceD++;
                } else if (px == 'E') {
                    s.countSubvenceE++;
                } else if (px == 'F') {
                    s.countSubvenceF++;
                }
            } else {
                s.amountFull = s.amountFull.add(r.price);
            }
        }
        return s;
    }

    /**
     * For each order row, the fo_volne counter vydane is raised by one only while pocet minus
     * vydane is still positive. A row with nothing left, or without a fo_volne entry, updates zero
     * rows and raises "sa práve teraz minula". The enclosing order insert is then left
     * uncommitted.
     */
    private static void updateFrees(SqlConnection connection, Order o) throws Exception {
        String sql = "UPDATE fo_volne SET vydane=NVL(vydane,0)+1,xc=xc+1 WHERE datum=? AND miesto=? AND druhvydaja=? AND px=? AND riadok=? AND NVL(pocet,0)-NVL(vydane,0)>0";
        PreparedStatement st = connection.prepareStatement(sql);
        for (OrderRow r : o.rows) {
            st.setDate(1, connection.getSqlDate(o.date));
            st.setString(2, o.canteenCode);
            st.setString(3, o.mealCode);
            st.setString(4, r.pxCode);
            st.setInt(5, r.number);
            if (st.executeUpdate() == 0) {
                connection.closeSafe(st);
                throw new Exception("Položka " + r.pxCode + r.number + " " + r.name + " sa práve teraz minula");
            }
        }
        connection.closeSafe(st);
    }

    /**
     * Returns null for a null customer. Subsidy allowances per group come from the month
     * containing dateOnly and from that day itself. Money limits stay zero unless the account is
     * debet or kredit; when both apply, the kredit branch runs last and its values win.
     * claimTransfer is filled in every case.
     */
    public static Limits loadLimits(SqlConnection connection, Date dateOnly, Customer customer) throws Exception {
        if (customer == null) {
            return null;
        }
        Date monthBegin = Utils.dateMonthBegin(dateOnly);
        Date monthEnd = Utils.dateMonthEnd(dateOnly);
        Statistic statMonth = loadAccountStatisticMonth(connection, customer, monthBegin, monthEnd);
        Statistic statDay = loadAccountStatisticDay(connection, customer, dateOnly);
        Limits limits = new Limits();
        limits.lastTransactionMonth = statMonth.lastTransactionMonth;
        limits.amountMonth = statMonth.amountFull.add(statMonth.amountSubvence);
        limits.limitAmountDay = BigDecimal.ZERO;
        limits.limitAmountMonth = BigDecimal.ZERO;
        limits.drawingMonthA = statMonth.countSubvenceA;
        limits.limitA = calcLimit(customer, statMonth.countSubvenceA, statDay.countSubvenceA);
        limits.limitB = calcLimit(customer, statMonth.countSubvenceB, statDay.countSubvenceB);
        limits.limitC = calcLimit(customer, statMonth.countSubvenceC, statDay.countSubvenceC);
        limits.limitD = calcLimit(customer, statMonth.countSubvenceD, statDay.countSubvenceD);
        limits.limitE = calcLimit(customer, statMonth.countSubvenceE, statDay.countSubvenceE);
        limits.limitF = calcLimit(customer, statMonth.countSubvenceF, statDay.countSubvenceF);
        if (customer.isAccountDebet()) {
            limits.limitAmountDay = resolveLimit(customer.limitAmountDay, statDay.amountFull, statDay.amountSubvence);
            // The debet month allowance uses the current calendar month from the JVM clock, not
            // the month of dateOnly, so the menu's date does not affect it.
            Date current = new Date();
            Date currentMonthBegin = Utils.dateMonthBegin(current);
            Date currentMonthEnd = Utils.dateMonthEnd(current);
            limits.limitAmountMonth = loadAccountStav(connection, customer, currentMonthBegin, currentMonthEnd);
            // A negative balance is reported as a zero allowance, not as a negative one.
            if (limits.limitAmountMonth.signum() < 0) {
                limits.limitAmountMonth = BigDecimal.ZERO;
            }
        }
        if (customer.isAccountKredit()) {
            limits.limitAmountDay = resolveLimit(customer.limitAmountDay, statDay.amountFull, statDay.amountSubvence);
            limits.limitAmountMonth = resolveLimit(customer.limitAmountMonth, statMonth.amountFull, statMonth.amountSubvence);
        }
        limits.claimTransfer = loadClaimTransfer(connection, customer, dateOnly);
        return limits;
    }

    /**
     * Returns the limit minus both spent amounts, floored at zero. For example, limit 50 with 30
     * full and 25 subsidized gives -5, reported as 0.
     */
    private static BigDecimal resolveLimit(BigDecimal limit, BigDecimal amountFull, BigDecimal amountSubvence) {
        BigDecimal amount = limit.subtract(amountFull);
        amount = amount.subtract(amountSubvence);
        if (amount.signum() < 0) {
            amount = BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * The allowance is the smaller of what remains in the month and in the day, floored at zero.
     * For example, a month limit of 20 with 18 used and a day limit of 1 with 0 used give min(2,
     * 1) = 1. Customers whose count limits are 0 always get 0.
     */
    private static int calcLimit(Customer customer, int countSubvenceMonth, int countSubvenceDay) {
        int m = customer.limitCountSubvenceMonth - countSubvenceMonth;
        int d = customer.limitCountSubvenceDay - countSubvenceDay;
        int r = Math.min(m, d);
        if (r < 0) {
            r = 0;
        }
        return r;
    }

    /**
     * Sums non-cancelled amounts from dateBegin onwards with no upper bound, except that druh R or
     * K rows dated after dateEnd are left out. Charges and payments are stored negated and credits
     * as given, so the sum is a balance. NVL returns 0 when nothing matches. Non-debet accounts
     * always get zero without a query.
     */
    private static BigDecimal loadAccountStav(SqlConnection connection, Customer customer, Date dateBegin, Date dateEnd) throws Exception {
        if (!customer.isAccountDebet()) {
            return BigDecimal.ZERO;
        }
        String sql = "SELECT NVL(SUM(suma),0) FROM fo_trans WHERE osc=? AND datum>=? AND storno IS NULL AND NOT (druh in('R','K') and datum>?)";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, customer.pid);
        st.setDate(2, connection.getSqlDate(dateBegin));
        st.setDate(3, connection.getSqlDate(dateEnd));
        ResultSet rs = st.executeQuery();
        rs.next();
        BigDecimal amount = rs.getBigDecimal(1);
        connection.closeSafe(st);
        return amount;
    }

    /**
     * dsuma feeds amountSubvence and nsuma feeds amountFull, and cancelled rows are excluded. With
     * no rows the count sums are NULL, which getInt reads as 0, and lastTransactionMonth is null;
     * otherwise it is the latest datum plus cas minutes.
     */
    private static Statistic loadAccountStatisticMonth(SqlConnection connection, Customer customer, Date monthBegin, Date monthEnd) throws Exception {
        String sql = "SELECT NVL(SUM(dsuma),0),NVL(sum(nsuma),0),SUM(da),SUM(db),SUM(dc),SUM(dd),SUM(de),SUM(df),MAX(datum+NVL(cas,0)/(24*60)) FROM fo_trans WHERE osc=? AND datum BETWEEN ? AND ? AND storno IS NULL";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, customer.pid);
        st.setDate(2, connection.getSqlDate(monthBegin));
        st.setDate(3, connection.getSqlDate(monthEnd));
        ResultSet rs = st.executeQuery();
        rs.next();
        Statistic s = new Statistic();
        s.amountSubvence = rs.getBigDecimal(1);
        s.amountFull = rs.getBigDecimal(2);
        s.countSubvenceA = rs.getInt(3);
        s.countSubvenceB = rs.getInt(4);
        s.countSubvenceC = rs.getInt(5);
        s.countSubvenceD = rs.getInt(6);
        s.countSubvenceE = rs.getInt(7);
        s.countSubvenceF = rs.getInt(8);
        s.lastTransactionMonth = rs.getTimestamp(9);
        connection.closeSafe(st);
        return s;
    }

    private static Statistic loadAccountStatisticDay(SqlConnection connection, Customer customer, Date dateOnly) throws Exception {
        // Same aggregation for a single date, without the last-transaction column.
        String sql = "SELECT NVL(SUM(dsuma),0),NVL(sum(nsuma),0),SUM(da),SUM(db),SUM(dc),SUM(dd),SUM(de),SUM(df) FROM fo_trans WHERE osc=? AND datum=? AND storno IS NULL";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, customer.pid);
        st.setDate(2, connection.getSqlDate(dateOnly));
        ResultSet rs = st.executeQuery();
        rs.next();
        Statistic s = new Statistic();
        s.amountSubvence = rs.getBigDecimal(1);
        s.amountFull = rs.getBigDecimal(2);
        s.countSubvenceA = rs.getInt(3);
        s.countSubvenceB = rs.getInt(4);
        s.countSubvenceC = rs.getInt(5);
        s.countSubvenceD = rs.getInt(6);
        s.countSubvenceE = rs.getInt(7);
        s.countSubvenceF = rs.getInt(8);
        connection.closeSafe(st);
        return s;
    }

    /**
     * An unknown pid gives zero without further queries; otherwise the limits for the date are
     * loaded and their limitAmount result is returned.
     */
    public static BigDecimal loadLimitAmount(SqlConnection connection, String pid, Date date) throws Exception {
        Customer customer = loadCustomerByPid(connection, pid);
        if (customer == null) {
            return BigDecimal.ZERO;
        }
        Limits limits = loadLimits(connection, date, customer);
        return limits.limitAmount();
    }

    public static List<Remain> loadRemains(SqlConnection connection, Date date, String canteen, String meal) throws Exception {
        // For every menu row of the date and meal kind, O counts non-cancelled, non-free order
        // rows and how many of them are delivered (COUNT(vydana) counts only non-null values), and
        // F reads the fo_volne counters. The canteen is bound once for each join. Rows without
        // matches get NULL, which getInt reports as 0.
        String sql = "SELECT R.px,R.riadok,R.nazov,O.pocet,(O.pocet-O.vydane) objednavkyNevydane,F.pocet,(F.pocet-F.vydane) volneNevydane\n"
                + "FROM fo_menuh H\n"
                + "JOIN fo_menur R ON R.xh=H.xx\n"
                + "LEFT JOIN\n"
                + "  (SELECT HO.datum,HO.miesto,HO.druhvydaja,RO.px,RO.riadok,COUNT(*) pocet,COUNT(vydana) vydane\n"
                + "  FROM fo_objh HO\n"
                + "  JOIN fo_objr RO ON RO.xh=HO.xx\n"
                + "  WHERE HO.storno IS NULL AND HO.volne IS NULL\n"
                + "  GROUP BY HO.datum,HO.miesto,HO.druhvydaja,RO.px,RO.riadok\n"
                + "  ) O\n"
                + "  ON O.miesto=? AND O.datum=H.datum AND O.druhvydaja=H.druhvydaja AND O.px=R.px AND O.riadok=R.riadok\n"
                + "LEFT JOIN\n"
                + "  (SELECT datum,miesto,druhvydaja,px,riadok,NVL(pocet,0) pocet,NVL(vydane,0) vydane\n"
                + "  FROM fo_volne\n"
                + "  ) F\n"
                + "  ON F.miesto=? AND F.datum=H.datum AND F.druhvydaja=H.druhvydaja AND F.px=R.px AND F.riadok=R.riadok\n"
                + "WHERE H.datum=? AND H.druhvydaja=?\n"
                + "ORDER BY R.px,R.riadok";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, canteen);
        st.setString(2, canteen);
        st.setDate(3, connection.getSqlDate(date));
        st.setString(4, meal);
        ResultSet rs = st.executeQuery();
        List<Remain> remains = new ArrayList<>();
        while (rs.next()) {
            Remain r = new Remain();
            r.pxCode = rs.getString(1);
            r.number = rs.getInt(2);
            r.name = rs.getString(3);
            r.orderCount = rs.getInt(4);
            r.orderRemain = rs.getInt(5);
            r.freeCount = rs.getInt(6);
            r.freeRemain = rs.getInt(7);
            remains.add(r);
        }
        connection.closeSafe(st);
        return remains;
    }

    public static List<Question> loadSurveyQuestions(SqlConnection connection) throws Exception {
        // Returns questions whose date range includes today, taken as TRUNC(SYSDATE), and that
        // have key, text and type filled, in key order.
        String sql = "SELECT xx,nazov,text,typ FROM fo_anketaq WHERE TRUNC(SYSDATE) BETWEEN datumz and datumk and xx IS NOT NULL and text IS NOT NULL and typ IS NOT NULL ORDER BY xx";
        PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();
        List<Question> questions = new ArrayList<>();
        while (rs.next()) {
            Question q = new Question();
            q.code = rs.getString(1);
            q.title = rs.getString(2);
            q.text = rs.getString(3);
            q.type = rs.getString(4);
            questions.add(q);
        }
        connection.closeSafe(st);
        return questions;
    }

    /**
     * Records a credit as druh "K" with the amount stored as given, so it raises the balance
     * summed by loadAccountStav. docid goes into pckasaxx and minutes into cas, which the account
     * view adds to the date. Returns the new key and commits; an empty key raises an exception
     * first.
     */
    public static String insertCredit(SqlConnection connection, String device, Date dateOnly, int minutes, String pid, String card, String department, String docid, BigDecimal amount) throws Exception {
        String sql = "INSERT INTO fo_trans(xx,xio,xid,origmodul,druh,device,pckasaxx,datum,cas,osc,karta,str,suma)\n"
                + "VALUES(TO_CHAR(fo_trans_seq.NEXTVAL,'FM0000000000'),?,SYSDATE,?,?,?,?,?,?,?,?,?,?)\n"
                + "RETURNING xx INTO ?";
        OraclePreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, connection.getClient());
        st.setString(2, "A");
        st.setString(3, "K");
        st.setString(4, device);
        st.setString(5, docid);
        st.setDate(6, connection.getSqlDate(dateOnly));
        st.setInt(7, minutes);
        st.setString(8, pid);
        st.setString(9, card);
        st.setString(10, department);
        st.setBigDecimal(11, amount);
        st.registerReturnParameter(12, Types.VARCHAR);
        st.execute();
        ResultSet rs = st.getReturnResultSet();
        String transaction = null;
        if (rs.next()) {
            transaction = rs.getString(1);
        }
        if (Utils.isEmpty(transaction)) {
            throw new Exception("Prázdne XX transakcie");
        }
        connection.closeSafe(st);
        connection.commit();
        return transaction;
    }

    /**
     * Records a payment as druh "P" with the amount negated, so 4.00 is stored as -4.00, together
     * with the full and subsidized split. Per-group counts of zero are written as NULL through
     * setIntOrNull. Returns the new key and commits.
     */
    public static String insertPayment(SqlConnection connection, String device, Date dateOnly, int minutes, String pid, String card, String department, String docid, BigDecimal amount, Statistic s) throws Exception {
        String sql = "INSERT INTO fo_trans(xx,xio,xid,origmodul,druh,device,pckasaxx,datum,cas,osc,karta,str,suma,nsuma,dsuma,da,db,dc,dd,de,df)\n"
                + "VALUES(TO_CHAR(fo_trans_seq.NEXTVAL,'FM0000000000'),?,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n"
                + "RETURNING xx INTO ?";
        OraclePreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, connection.getClient());
        st.setString(2, "A");
        st.setString(3, "P");
        st.setString(4, device);
        st.setString(5, docid);
        st.setDate(6, connection.getSqlDate(dateOnly));
        st.setInt(7, minutes);
        st.setString(8, pid);
        st.setString(9, card);
        st.setString(10, department);
        st.setBigDecimal(11, amount.negate());
        st.setBigDecimal(12, s.amountFull);
        st.setBigDecimal(13, s.amountSubvence);
        setIntOrNull(st, 14, s.countSubvenceA);
        setIntOrNull(st, 15, s.countSubvenceB);
        setIntOrNull(st, 16, s.countSubvenceC);
        setIntOrNull(st, 17, s.countSubvenceD);
        setIntOrNull(st, 18, s.countSubvenceE);
        setIntOrNull(st, 19, s.countSubvenceF);
        st.registerReturnParameter(20, Types.VARCHAR);
        st.execute();
        ResultSet rs = st.getReturnResultSet();
        String transaction = null;
        if (rs.next()) {
            transaction = rs.getString(1);
        }
        if (Utils.isEmpty(transaction)) {
            throw new Exception("Prázdne XX transakcie");
        }
        connection.closeSafe(st);
        connection.commit();
        return transaction;
    }

    // zero counts are stored as NULL
    private static void setIntOrNull(PreparedStatement st, int idx, int value) throws Exception {
        if (value == 0) {
            // A null BigDecimal binds SQL NULL without needing a JDBC type code.
            st.setBigDecimal(idx, null);
        } else {
            st.setInt(idx, value);
        }
    }

    /**
     * Keeps one reply per question, person and day by deleting any earlier reply before inserting
     * the new one. The commit at the end makes the delete and insert take effect together.
     */
    public static void insertSurveyReply(SqlConnection connection, String code, String reply, String pid) throws Exception {
        Date date = Utils.dateOnly(new Date());
        String sql = "DELETE fo_anketar WHERE xh=? AND datum=? AND osc=?";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setDate(2, connection.getSqlDate(date));
        st.setString(3, pid);
        st.executeUpdate();
        connection.closeSafe(st);
        sql = "INSERT INTO fo_anketar(xh,xx,xio,xid,datum,odpoved,osc) VALUES(?,?,?,SYSDATE,?,?,?)";
        st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, connection.getNewXx());
        st.setString(3, connection.getClient());
        st.setDate(4, connection.getSqlDate(date));
        st.setString(5, reply);
        st.setString(6, pid);
        st.executeUpdate();
        connection.closeSafe(st);
        connection.commit();
    }


    // after the first failure the su_naroky table is not queried again
    private static boolean errorOnSelectSunaroky = false;

    /**
     * Returns the prenos value for the customer and the period derived from dateOnly by
     * Utils.dateToUo. It returns null when the flag is set, no row exists, the value is NULL or
     * any error occurs. Errors never reach the caller; they set the flag and are logged, as info
     * when the connection classifies them as a missing table. The statement is closed in finally
     * on every path.
     */
    private static Integer loadClaimTransfer(SqlConnection connection, Customer customer, Date dateOnly) {
        if (errorOnSelectSunaroky) {
            return null;
        }
        PreparedStatement st = null;
        Integer prenos = null;
        try {
            String uo = Utils.dateToUo(dateOnly);
            String sql = "SELECT prenos FROM su_naroky WHERE osc=? AND uo=?";
            st = connection.prepareStatement(sql);
            st.setString(1, customer.pid);
            st.setString(2, uo);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                prenos = rs.getInt(1);
                // getInt returns 0 for SQL NULL, so wasNull is what separates a stored zero from a
                // missing value.
                if (rs.wasNull()) {
                    prenos = null;
                }
            }
        } catch (Throwable e) {
            errorOnSelectSunaroky = true;
            if (connection.isErrorTableNotExists(e)) {
                App.logInfo("Tabuľka SU_NAROKY neexistuje");
            } else {
                App.logError(e);
            }
        } finally {
            connection.closeSafe(st);
        }
        return prenos;
    }
}
