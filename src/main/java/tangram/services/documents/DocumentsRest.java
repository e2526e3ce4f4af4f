/*
 * JAX-RS resource for per-module documents: listing, existence checks, download, upload, copy,
 * rename or move, owner change, deletion and catalog rebuild. Every endpoint except about and info
 * follows the same sequence. It opens a SqlConnection from the Rest base and authenticates the
 * client with clientEos. It then checks the required query parameters and hands the work to a
 * static DocumentsCore method. Any Throwable is turned into a WebApplicationException by
 * restException, and the connection is closed in finally. Endpoints that receive a request body
 * also pass that stream to clearAndCloseInputStreamSafe when anything fails.
 */
package tangram.services.documents;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import tangram.services.FreeMarker;
import tangram.services.Rest;
import tangram.services.SqlConnection;
import tangram.services.documents.data.Document;
import tangram.services.documents.data.DocumentFile;
import tangram.services.files.data.Info;
import tangram.services.root.data.Success;

/**
 * Every helper used here (getConnection, clientEos, stringNotNull, the parse helpers, sendFile,
 * restException, closeConnenction) comes from Rest; the class has no fields, so each request works
 * only on its own local connection.
 */
@Path("documents")
public final class DocumentsRest extends Rest {

	@GET
	@Path("")
	@Produces(MediaType.TEXT_HTML)
	public String about() throws WebApplicationException {
		// about and info open no connection, so their failures go to the one-argument
		// restException.
		try {
			// Renders the named FreeMarker template as the HTML page for the bare documents path.
			return FreeMarker.getHtml("documents_index.html");
		} catch (Throwable e) {
			throw restException(e);
		}
	}

	@GET
	@Path("info")
	@Produces(MediaType.APPLICATION_XML)
	public Info info() throws WebApplicationException {
		try {
			// Served without client authentication and without a database connection.
			return DocumentsCore.loadInfo();
		} catch (Throwable e) {
			throw restException(e);
		}
	}

	@GET
	@Path("list")
	@Produces(MediaType.APPLICATION_XML)
	public List<Document> list(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("brand") String brand,
			@QueryParam("owner") String owner) throws WebApplicationException {

		// Declared outside try so catch and finally can reach it; if getConnection throws, it is
		// still null when handed to restException and closeConnenction.
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// Authentication runs before any parameter check, so bad credentials fail first even
			// when parameters are also missing.
			clientEos(client, pswd, connection);

			// brand is not checked here and may reach loadDocuments as null, whereas exists and
			// download require it.
			stringNotNull("module", module);
			stringNotNull("owner", owner);
			// The connection serves only authentication here; loadDocuments is not given it.
			return DocumentsCore.loadDocuments(module, brand, owner);

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			// Runs after the return value or the exception is produced, on both paths.
			closeConnenction(connection);
		}

	}

	@GET
	@Path("exists")
	@Produces(MediaType.APPLICATION_XML)
	public DocumentFile exists(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("owner") String owner,
			@QueryParam("brand") String brand, @QueryParam("document") String document) throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("owner", owner);
			stringNotNull("brand", brand);
			stringNotNull("document", document);

			// The four checked values select the file; how they form a path is decided inside
			// DocumentsCore.
			File file = DocumentsCore.getDocumentFile(module, owner, brand, document);

			DocumentFile docFile = new DocumentFile();
			// isFile is false both when nothing is at the path and when it is a directory; then
			// the DocumentFile goes back with its fields as constructed, not as an error.
			if (file.isFile()) {
				docFile.exists = true;
				docFile.size = file.length();
				// lastModified gives milliseconds since the epoch, which the Date constructor
				// takes directly.
				docFile.time = new Date(file.lastModified());
			}

			return docFile;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@GET
	@Path("download")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response download(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("owner") String owner,
			@QueryParam("brand") String brand, @QueryParam("document") String document) throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("owner", owner);
			stringNotNull("brand", brand);
			stringNotNull("document", document);

			// Uses getDocumentFileMustExists rather than getDocumentFile, and unlike exists does
			// no isFile test of its own before sending.
			File file = DocumentsCore.getDocumentFileMustExists(module, owner, brand, document);

			// The document parameter is passed to sendFile together with the resolved file.
			return sendFile(file, document);

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@POST
	@Path("add")
	@Produces(MediaType.APPLICATION_XML)
	public Success add(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("owner") String owner,
			@QueryParam("brand") String brand, @QueryParam("document") String document, @QueryParam("note") String note, @QueryParam("user") String user,
			@QueryParam("bytes") String bytes, @QueryParam("modified") String modified, InputStream inputStream) throws WebApplicationException {
		// The request body arrives as the raw InputStream and is handed on unread to
		// DocumentsCore.
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("owner", owner);
			stringNotNull("brand", brand);
			stringNotNull("document", document);
			// bytes and modified are parsed before user is checked, so a malformed number is
			// reported ahead of a missing user; note is never checked and may be null.
			long b = parseLongNotNull("bytes", bytes);
			Date m = parseDateTimeNotNull("modified", modified);
			stringNotNull("user", user);

			// The parsed size and time travel with the stream and the connection into
			// DocumentsCore.
			DocumentsCore.addDocument(connection, module, owner, brand, document, note, user, b, m, inputStream);
			return Success.SUCESS;

		} catch (Throwable e) {
			// Reached on any failure, even authentication before the body was touched, so the
			// stream is always given to clearAndCloseInputStreamSafe before the exception is
			// rethrown.
			clearAndCloseInputStreamSafe(inputStream);
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@GET
	@Path("copy")
	@Produces(MediaType.APPLICATION_XML)
	public Success copy(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("ownerFrom") String ownerFrom,
			@QueryParam("ownerTo") String ownerTo, @QueryParam("brand") String brand, @QueryParam("document") String document, @QueryParam("note") String note,
			@QueryParam("user") String user) throws WebApplicationException {

		// Source and target differ only in owner; module, brand and document are shared by both,
		// and note is optional.
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("ownerFrom", ownerFrom);
			stringNotNull("ownerTo", ownerTo);
			stringNotNull("brand", brand);
			stringNotNull("document", document);
			stringNotNull("user", user);

			// Only names and the connection are passed; no file content comes with the request.
			DocumentsCore.copyDocument(connection, module, ownerFrom, ownerTo, brand, document, note, user);
			return Success.SUCESS;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}

	@POST
	@Path("changeOnlyContent")
	@Produces(MediaType.APPLICATION_XML)
	public Success changeOnlyContent(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module,
			@QueryParam("owner") String owner, @QueryParam("brand") String brand, @QueryParam("document") String document, @QueryParam("user") String user,
			@QueryParam("bytes") String bytes, @QueryParam("modified") String modified, InputStream inputStream) throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("owner", owner);
			stringNotNull("brand", brand);
			stringNotNull("document", document);
			stringNotNull("user", user);
			// Here user is checked before bytes and modified, the reverse of the order in add.
			long b = parseLongNotNull("bytes", bytes);
			Date m = parseDateTimeNotNull("modified", modified);

			// Takes no note, unlike add and changeWithContent.
			DocumentsCore.changeOnlyContent(connection, module, owner, brand, document, user, b, m, inputStream);
			return Success.SUCESS;

		} catch (Throwable e) {
			// Same stream cleanup as add, reached on every failure path.
			clearAndCloseInputStreamSafe(inputStream);
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@POST
	@Path("changeWithContent")
	@Produces(MediaType.APPLICATION_XML)
	public Success changeWithContent(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module,
			@QueryParam("ownerOld") String ownerOld, @QueryParam("ownerNew") String ownerNew, @QueryParam("brandOld") String brandOld, @QueryParam("brandNew") String brandNew,
			@QueryParam("documentOld") String documentOld, @QueryParam("documentNew") String documentNew, @QueryParam("note") String note, @QueryParam("user") String user,
			@QueryParam("bytes") String bytes, @QueryParam("modified") String modified, InputStream inputStream) throws WebApplicationException {

		// Each of owner, brand and document comes as an Old and New pair; all six plus user must
		// be present, while note stays optional.
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("ownerOld", ownerOld);
			stringNotNull("ownerNew", ownerNew);
			stringNotNull("brandOld", brandOld);
			stringNotNull("brandNew", brandNew);
			stringNotNull("documentOld", documentOld);
			stringNotNull("documentNew", documentNew);
			stringNotNull("user", user);
			long b = parseLongNotNull("bytes", bytes);
			// An invalid modified value fails before DocumentsCore is called, so nothing is
			// changed.
			Date m = parseDateTimeNotNull("modified", modified);

			DocumentsCore.changeWithContent(connection, module, ownerOld, ownerNew, brandOld, brandNew, documentOld, documentNew, note, user, b, m, inputStream);
			return Success.SUCESS;

		} catch (Throwable e) {
			clearAndCloseInputStreamSafe(inputStream);
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@GET
	@Path("changeWithoutContent")
	@Produces(MediaType.APPLICATION_XML)
	public Success changeData(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module,
			@QueryParam("ownerOld") String ownerOld, @QueryParam("ownerNew") String ownerNew, @QueryParam("brandOld") String brandOld, @QueryParam("brandNew") String brandNew,
			@QueryParam("documentOld") String documentOld, @QueryParam("documentNew") String documentNew, @QueryParam("note") String note, @QueryParam("user") String user)
			throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("ownerOld", ownerOld);
			stringNotNull("ownerNew", ownerNew);
			stringNotNull("brandOld", brandOld);
			stringNotNull("brandNew", brandNew);
			stringNotNull("documentOld", documentOld);
			stringNotNull("documentNew", documentNew);
			stringNotNull("user", user);

			// Takes the same Old and New pairs as changeWithContent but no size, time or stream.
			DocumentsCore.changeWithoutContent(connection, module, ownerOld, ownerNew, brandOld, brandNew, documentOld, documentNew, note, user);
			return Success.SUCESS;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@GET
	@Path("changeOwner")
	@Produces(MediaType.APPLICATION_XML)
	public Success change(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("ownerOld") String ownerOld,
			@QueryParam("ownerNew") String ownerNew, @QueryParam("user") String user) throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("ownerOld", ownerOld);
			stringNotNull("ownerNew", ownerNew);
			stringNotNull("user", user);

			// Only module and the two owner values are passed, with no brand or document.
			DocumentsCore.changeOwner(connection, module, ownerOld, ownerNew, user);
			return Success.SUCESS;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@GET
	@Path("delete")
	@Produces(MediaType.APPLICATION_XML)
	public Success delete(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("owner") String owner,
			@QueryParam("brand") String brand, @QueryParam("document") String document, @QueryParam("user") String user) throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("owner", owner);
			stringNotNull("brand", brand);
			stringNotNull("document", document);
			stringNotNull("user", user);

			// All four selectors plus user are required, as in exists and download.
			DocumentsCore.deleteDocument(connection, module, owner, brand, document, user);
			return Success.SUCESS;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@GET
	@Path("deleteAll")
	@Produces(MediaType.APPLICATION_XML)
	public Success deleteAll(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module, @QueryParam("owner") String owner,
			@QueryParam("user") String user) throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);
			stringNotNull("owner", owner);
			stringNotNull("user", user);

			// Only module and owner select what is removed; no brand or document is passed.
			DocumentsCore.deleteDocuments(connection, module, owner, user);
			return Success.SUCESS;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

	@GET
	@Path("rebuildCatalog")
	@Produces(MediaType.APPLICATION_XML)
	public Success rebuildCatalog(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("module") String module) throws WebApplicationException {

		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientEos(client, pswd, connection);

			stringNotNull("module", module);

			// Receives the connection and module only.
			DocumentsCore.rebuildCatalog(connection, module);
			return Success.SUCESS;

		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}

	}

}
