/*
 * Exposes a collector-facing HTTP API under the collector path. Each endpoint opens a
 * SqlConnection, authenticates the caller from the client and pswd query parameters, checks its
 * required parameters, and then hands the database work to CollectorCore (or RsMove for finishing
 * a move document). Read endpoints get a PreparedStatement bound to the connection, wrap both in a
 * JSON StreamingOutput and clear their local reference, so the open connection goes with the
 * response instead of to the finally block. Action endpoints answer in plain text, usually the OK
 * constant or an id string, and pass their connection to closeConnenction in finally. Every
 * Throwable is converted by restException; about and info are the only endpoints that take no
 * credentials.
 */
package tangram.services.collector;

import java.io.InputStream;
import java.sql.PreparedStatement;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import tangram.eos.rsmove.RsMove;
import tangram.services.FreeMarker;
import tangram.services.Rest;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.collector.data.Collector;
import tangram.services.collector.data.Info;

@Path("collector")
public class CollectorRest extends Rest {
	/**
	 * Plain-text body sent back by action endpoints that have no id or other value to report;
	 * failures never reach this value, because they leave the method as exceptions.
	 */
	private static final String OK = "OK";

	/**
	 * Authenticates the caller and loads the Collector bound to it, both on the caller's
	 * connection. Any failure in either step propagates, so every endpoint that calls this stops
	 * before touching its own parameters or data when the credentials are rejected.
	 */
	private Collector clientCollector(String login, String pswd, SqlConnection connection) throws Exception {
		// The client read on the next line is the inherited member, not a request parameter (this
		// method's parameter is named login). It is read only after clientEos has run with the
		// given login and password on the same connection.
		clientEos(login, pswd, connection);
		return CollectorCore.loadCollector(connection, client);
	}

	@GET
	@Path("")
	@Produces(MediaType.TEXT_HTML)
	public String about() throws WebApplicationException {
		// Needs neither a database connection nor credentials; the template is rendered on each
		// request and any error is mapped by the one-argument restException, since there is no
		// connection to pass.
		try {
			return FreeMarker.getHtml("collector_index.html");
		} catch (Throwable e) {
			throw restException(e);
		}
	}

	@GET
	@Path("info")
	@Produces(MediaType.APPLICATION_XML)
	public Info info() throws WebApplicationException {
		SqlConnection connection = null;
		// No credentials are asked for here; the returned Info is serialized to XML by the JAX-RS
		// runtime because of the Produces annotation.
		try {
			connection = getConnection();
			return CollectorCore.loadInfo(connection);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			// This endpoint never hands its connection off, so finally receives whatever
			// getConnection returned, or null if getConnection itself failed.
			closeConnenction(connection);
		}
	}

	@GET
	@Path("stores")
	@Produces(MediaType.APPLICATION_JSON)
	public Response stores(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		// Template for every JSON read endpoint below: connect, authenticate, validate, prepare
		// the statement, hand the connection to the streaming output, return the streaming
		// response.
		try {
			connection = getConnection();
			// Credentials are checked before any store query is prepared, so a rejected login
			// costs no query.
			Collector collector = clientCollector(client, pswd, connection);
			// The statement belongs to this connection, so the two must stay open together until
			// the streaming output has used them.
			PreparedStatement st = CollectorCore.executeStreamingStores(connection, collector);
			// The false flag is passed unchanged by every streaming endpoint in this class.
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			// Clearing the local hands ownership of the open connection to streamingOutput. From
			// here on, both the catch and the finally block see null, so the finally block no
			// longer passes the connection for closing while the response still depends on it.
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			// Before the hand-off this passes the open connection; after it, null. If
			// getConnection itself throws, connection is still null here as well.
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("centres")
	@Produces(MediaType.APPLICATION_JSON)
	public Response centres(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// Same flow as stores; only the CollectorCore query differs.
			Collector collector = clientCollector(client, pswd, connection);
			PreparedStatement st = CollectorCore.executeStreamingCentres(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("contracts")
	@Produces(MediaType.APPLICATION_JSON)
	public Response contracts(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// Same hand-off pattern as stores: the connection travels with the StreamingOutput
			// once the local is cleared.
			PreparedStatement st = CollectorCore.executeStreamingContracts(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("calctags")
	@Produces(MediaType.APPLICATION_JSON)
	public Response calctags(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// The collector from the credential check scopes this query, as with the other
			// collector-based reads.
			PreparedStatement st = CollectorCore.executeStreamingCalctags(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("items")
	@Produces(MediaType.APPLICATION_JSON)
	public Response items(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// Like stores, this read needs no parameters beyond the credentials.
			PreparedStatement st = CollectorCore.executeStreamingItems(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("barcodes")
	@Produces(MediaType.APPLICATION_JSON)
	public Response barcodes(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// Same streaming flow; the Collector argument is the one loaded for the authenticated
			// client.
			PreparedStatement st = CollectorCore.executeStreamingBarcodes(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("item.details")
	@Produces(MediaType.APPLICATION_JSON)
	public Response itemDetails(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("code") String code) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// code is checked only after authentication, so a request with bad credentials and no
			// code reports the credential failure, not the missing code.
			stringNotNull("code", code);
			PreparedStatement st = CollectorCore.executeStreamingItemDetails(connection, collector, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("templ.heads")
	@Produces(MediaType.APPLICATION_JSON)
	public Response templHeads(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("type") String type) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// type is required here, while templRows and the lock endpoints also require id.
			stringNotNull("type", type);
			PreparedStatement st = CollectorCore.executeStreamingTemplHeads(connection, collector, type);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("templ.rows")
	@Produces(MediaType.APPLICATION_JSON)
	public Response templRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("type") String type, @QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// Checks run in order, so with both type and id missing the reported error names type.
			stringNotNull("type", type);
			stringNotNull("id", id);
			PreparedStatement st = CollectorCore.executeStreamingTemplRows(connection, collector, type, id);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("templ.lock")
	@Produces(MediaType.TEXT_PLAIN)
	public String templLock(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("type") String type, @QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// This endpoint changes state through a GET request; success is signalled only by the
			// OK body, because failures leave as exceptions.
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("type", type);
			stringNotNull("id", id);
			// The connection is not handed off here, so the finally block receives it once the
			// lock call returns or fails.
			CollectorCore.templLock(connection, collector, type, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("templ.unlock")
	@Produces(MediaType.TEXT_PLAIN)
	public String templUnlock(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("type") String type, @QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("type", type);
			stringNotNull("id", id);
			// Takes the same type and id as templLock and reverses it through CollectorCore; the
			// connection is closed in finally as in the lock call.
			CollectorCore.templUnlock(connection, collector, type, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.doc.storaging")
	@Produces(MediaType.TEXT_PLAIN)
	public String sklDocStoraging(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			// id is the only required parameter; the Collector from authentication goes along with
			// it.
			CollectorCore.sklDocStoraging(connection, collector, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.doc.done")
	@Produces(MediaType.TEXT_PLAIN)
	public String sklDocDone(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			// Same shape as sklDocStoraging, with a different CollectorCore action on the same id.
			CollectorCore.sklDocDone(connection, collector, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("barcode.assign")
	@Produces(MediaType.TEXT_PLAIN)
	public String barcodeAssign(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("barcode") String barcode, @QueryParam("item") String item,
			@QueryParam("packing") String packing) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The returned Collector is discarded; the call is made for its authentication and
			// loading, and a failure there still aborts the request.
			clientCollector(client, pswd, connection);
			stringNotNull("barcode", barcode);
			stringNotNull("item", item);
			// packing is optional, unlike barcode and item, and is passed through
			// Utils.emptyToNull before it reaches barcodeAssign.
			packing = Utils.emptyToNull(packing);
			// barcodeAssign receives no collector argument, only the three values from the
			// request.
			CollectorCore.barcodeAssign(connection, barcode, item, packing);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("location.assign")
	@Produces(MediaType.TEXT_PLAIN)
	public String locationAssign(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("item") String item, @QueryParam("location") String location) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// Authentication only; the Collector is not used further, and locationAssign receives
			// just item and location.
			clientCollector(client, pswd, connection);
			stringNotNull("item", item);
			stringNotNull("location", location);
			CollectorCore.locationAssign(connection, item, location);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@POST
	@Path("import.doc")
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.TEXT_PLAIN)
	public String importDoc(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			InputStream xml) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// The XML body stream is read by CollectorCore together with the caller's collector;
			// the request ends with OK once that call returns.
			CollectorCore.importCollectorDoc(connection, xml, collector);
			return OK;
		} catch (Throwable e) {
			// On any failure, including a rejected login before the body is read, the body stream
			// goes to clearAndCloseInputStreamSafe before the error response is built.
			clearAndCloseInputStreamSafe(xml);
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("tracker.heads")
	@Produces(MediaType.APPLICATION_JSON)
	public Response trackerHeads(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("storeDocId") String storeDocId) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The Collector is discarded here; the tracker queries take document ids only.
			clientCollector(client, pswd, connection);
			// No parameter besides the credentials is required: storeDocId is passed as received,
			// and is null when absent from the query.
			PreparedStatement st = CollectorCore.executeStreamingTrackerHeads(connection, storeDocId);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("tracker.rows")
	@Produces(MediaType.APPLICATION_JSON)
	public Response trackerRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerDocId") String trackerDocId) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// Unlike trackerHeads, this read requires its document id.
			stringNotNull("trackerDocId", trackerDocId);
			PreparedStatement st = CollectorCore.executeStreamingTrackerRows(connection, trackerDocId);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("tracker.create.row.ui")
	@Produces(MediaType.TEXT_PLAIN)
	public String trackerCreateRow(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerDocId") String trackerDocId, @QueryParam("ui") String ui, @QueryParam("gtin") String gtin,
			@QueryParam("barcode") String barcode) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			stringNotNull("trackerDocId", trackerDocId);
			stringNotNull("ui", ui);
			// barcode is the only optional parameter here and is passed to CollectorCore as
			// received, null when absent.
			stringNotNull("gtin", gtin);

			// The plain-text body is whatever createTrackerRowUi returns, not the OK constant.
			String xx = CollectorCore.createTrackerRowUi(connection, trackerDocId, ui, gtin, barcode);

			return xx;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("tracker.create.row.sscc")
	@Produces(MediaType.TEXT_PLAIN)
	public String trackerCreateRow(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerDocId") String trackerDocId, @QueryParam("sscc") String sscc,
			@QueryParam("barcode") String barcode) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			stringNotNull("trackerDocId", trackerDocId);
			// As in the ui variant, barcode stays optional and is not checked.
			stringNotNull("sscc", sscc);

			// The plain-text body is the string returned by createTrackerRowSscc.
			String xx = CollectorCore.createTrackerRowSscc(connection, trackerDocId, sscc, barcode);

			return xx;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("tracker.delete.row")
	@Produces(MediaType.TEXT_PLAIN)
	public String trackerDeleteRow(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerRowId") String trackerRowId) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			stringNotNull("trackerRowId", trackerRowId);

			// Deletion takes only the row id; no collector is passed.
			CollectorCore.deleteTrackerRow(connection, trackerRowId);

			// Echoes the requested row id instead of OK, so the caller can match the reply to its
			// request.
			return trackerRowId;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.info")
	@Produces(MediaType.TEXT_PLAIN)
	public String sklInfo(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			// The loaded string is sent back unchanged as the plain-text body.
			String doc = CollectorCore.loadSklInfo(connection, collector, id);
			return doc;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.docs")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sklDocs(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("rsfilter") String rsfilter) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// rsfilter is required and reaches CollectorCore as an int: for example rsfilter=2
			// passes 2. Any exception from the parse takes the catch path like every other
			// failure.
			int r = parseIntNotNull("rsfilter", rsfilter);
			PreparedStatement st = CollectorCore.executeStreamingSklDocs(connection, collector, r);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.rows")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sklRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id, @QueryParam("orderType") String orderType)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			// orderType is required and parsed to an int before the rows query; for example
			// orderType=1 passes 1.
			int order = parseIntNotNull("orderType", orderType);
			PreparedStatement st = CollectorCore.executeStreamingSklRows(connection, collector, id, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.records")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sklItemPlaces(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The path is skl.records; the Collector is discarded and the records query takes only
			// the id.
			clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			// Streamed like the other reads, with the connection handed off on the next line but
			// one.
			PreparedStatement st = CollectorCore.executeStreamingSklRecords(connection, id);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.records.delete")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteSklRecords(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			// The plural path deletes through deleteSklRecords by id; skl.record.delete below uses
			// deleteSklRecord with the same single id parameter.
			CollectorCore.deleteSklRecords(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.record.delete")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteSklRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			// Takes only the id; no collector is passed.
			CollectorCore.deleteSklRecord(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.places.out")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sklPlacesOut(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("code") String code, @QueryParam("store") String store) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("code", code);
			// Query parameters are bound by name, so the declared order (code, store) does not
			// matter; CollectorCore receives store before code. store is not checked and may be
			// null.
			PreparedStatement st = CollectorCore.executeStreamingSklPlacesOut(connection, collector, store, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.places.in")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sklPlacesIn(
			@QueryParam("client") String client,
			@QueryParam("pswd") String pswd,
			@QueryParam("store") String store,
			@QueryParam("code") String code
	) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("code", code);
			// Same argument order as sklPlacesOut: store, which may be null, then the required
			// code.
			PreparedStatement st = CollectorCore.executeStreamingSklPlacesIn(connection, collector, store, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.places.free")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sklPlacesFree(@QueryParam("client") String client, @QueryParam("pswd") String pswd,

			@QueryParam("store") String store

	) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// store is the only parameter and is not checked; it is passed as received, null when
			// absent.
			PreparedStatement st = CollectorCore.executeStreamingSklPlacesFree(connection, collector, store);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("skl.place.items")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sklPlaceItems(
			@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("place") String place

	) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("place", place);
			// place is required; the query is scoped by the caller's Collector as well.
			PreparedStatement st = CollectorCore.executeStreamingSklPlaceItems(connection, collector, place);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@POST
	@Path("skl.record.save")
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.TEXT_PLAIN)
	public String saveSklRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			InputStream xml) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);

			// The XML body goes straight to CollectorCore, and the id it returns is sent back as
			// the plain-text body.
			String id = CollectorCore.saveSklRecord(connection, xml, collector);

			return id;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("rsmove.docs")
	@Produces(MediaType.APPLICATION_JSON)
	public Response rsDocs(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// Needs only credentials; the move documents are selected through the caller's
			// Collector.
			PreparedStatement st = CollectorCore.executeStreamingRsMoveDocs(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}



	@GET
	@Path("rsmove.rows")
	@Produces(MediaType.APPLICATION_JSON)
	public Response rsRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id, @QueryParam("orderType") String orderType)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			int order = parseIntNotNull("orderType", orderType);
			// Same checks as sklRows: id is required and orderType must parse to an int before the
			// query runs.
			PreparedStatement st = CollectorCore.executeStreamingRsMoveRows(connection, collector, id, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}


	@GET
	@Path("rsmove.update.row")
	@Produces(MediaType.TEXT_PLAIN)
	public String updateRowRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id, @QueryParam("place") String place) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			stringNotNull("place", place);
			// Both id and place are required; checks run in that order.
			CollectorCore.updateRsMoveRow(connection, collector, id, place);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}


	@GET
	@Path("rsmove.create.doc")
	@Produces(MediaType.TEXT_PLAIN)
	public String createDocRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);

			// Creates a document for the caller's collector and returns its id as the plain-text
			// body, so the client can address it in later rsmove calls.
			String id = CollectorCore.createRsMoveDoc(connection, collector);

			return id;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}


	@GET
	@Path("rsmove.finish.doc")
	@Produces(MediaType.TEXT_PLAIN)
	public String finishDocRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The Collector is discarded; finishing goes to RsMove rather than CollectorCore and
			// receives only the document id.
			clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			RsMove.finish(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}


	@GET
	@Path("rsmove.delete.doc")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteDocRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);

			// Unlike finishDocRsMove, deletion passes the caller's Collector along with the id.
			CollectorCore.deleteRsMoveDoc(connection, collector, id);

			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@POST
	@Path("rsmove.record.save")
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.TEXT_PLAIN)
	public String saveRsMoveRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			InputStream xml) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);

			// Like saveSklRecord, the body stream goes to CollectorCore and the returned id is
			// sent back.
			String id = CollectorCore.saveRsMoveRecord(connection, xml, collector);

			return id;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}


	@GET
	@Path("sn.docs")
	@Produces(MediaType.APPLICATION_JSON)
	public Response snDocs(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("snfilter") String snfilter) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// snfilter must be present and parse to an int, as rsfilter does for skl.docs; for
			// example snfilter=0 passes 0.
			int r = parseIntNotNull("snfilter", snfilter);
			PreparedStatement st = CollectorCore.executeStreamingSnDocs(connection, collector, r);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}


	@GET
	@Path("sn.list")
	@Produces(MediaType.APPLICATION_JSON)
	public Response snList(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id,
			@QueryParam("code") String code,
			@QueryParam("pv") String pv
	) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// Three required parameters, checked in order id, code, pv; the first missing one is
			// the one reported.
			stringNotNull("id", id);
			stringNotNull("code", code);
			stringNotNull("pv", pv);
			PreparedStatement st = CollectorCore.executeStreamingSnList(connection, collector, id, code, pv);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}



	@GET
	@Path("sn.rows")
	@Produces(MediaType.APPLICATION_JSON)
	public Response snRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id, @QueryParam("orderType") String orderType)
			throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			int order = parseIntNotNull("orderType", orderType);
			// Same checks as sklRows and rsRows: id is required, then orderType is parsed to an
			// int.
			PreparedStatement st = CollectorCore.executeStreamingSnRows(connection, collector, id, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}


	@GET
	@Path("sn.attach")
	@Produces(MediaType.TEXT_PLAIN)
	public String snAttach(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id, @QueryParam("doc") String doc, @QueryParam("code") String code,
			@QueryParam("pv") String pv, @QueryParam("sn") String sn) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The Collector is discarded; attachSn receives only the five request values.
			clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			stringNotNull("doc", doc);
			stringNotNull("code", code);
			stringNotNull("pv", pv);
			// All five values are required, checked in the order id, doc, code, pv, sn.
			stringNotNull("sn", sn);

			// The plain-text body is the string attachSn returns, not OK.
			String xx = CollectorCore.attachSn(connection, id, doc, code, pv, sn);
			return xx;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}


	@GET
	@Path("sn.detach")
	@Produces(MediaType.TEXT_PLAIN)
	public String snDetach(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("id") String id, @QueryParam("code") String code, @QueryParam("pv") String pv,
			@QueryParam("sn") String sn) throws WebApplicationException {
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			stringNotNull("id", id);
			stringNotNull("code", code);
			stringNotNull("pv", pv);
			stringNotNull("sn", sn);

			// Detaching needs the same values as attaching except doc, and replies with OK instead
			// of a returned string.
			CollectorCore.detachSn(connection, id, code, pv, sn);

			return OK;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

}
