/*
 * JAX-RS resource under "files" that exposes FilesCore over HTTP. about and info need no
 * credentials. The other four endpoints each open a SqlConnection and pass client and pswd to
 * clientEos before any file access. They then validate parameters and call FilesCore. The
 * connection is closed in finally on every path, and restException converts any Throwable together
 * with the connection.
 */
package tangram.services.files;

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
import tangram.services.files.data.Folder;
import tangram.services.files.data.FolderFile;
import tangram.services.files.data.Info;
import tangram.services.root.data.Success;

@Path("files")
public final class FilesRest extends Rest {

    /**
     * Returns the rendered files_index.html template; it needs no credentials and no connection.
     */
    @GET
    @Path("")
    @Produces(MediaType.TEXT_HTML)
    public String about() throws WebApplicationException {
        try {
            return FreeMarker.getHtml("files_index.html");
        } catch (Throwable e) {
            throw restException(e);
        }
    }

    @GET
    @Path("info")
    @Produces(MediaType.APPLICATION_XML)
    public Info info() throws WebApplicationException {
        try {
            return FilesCore.loadInfo();
        } catch (Throwable e) {
            throw restException(e);
        }
    }

    @GET
    @Path("folders")
    @Produces(MediaType.APPLICATION_XML)
    public List<Folder> folders(
            @QueryParam("client") String client,
            @QueryParam("pswd") String pswd,
            @QueryParam("folder") String folder,
            @QueryParam("regex") String regex,  // if NULL no filter
            @QueryParam("recursive") String recursive
    ) throws WebApplicationException {
        // Stays null if getConnection throws, and restException and closeConnenction then receive
        // that null.
        SqlConnection connection = null;
        try {
            connection = getConnection();
            // Credentials are checked before any parameter is parsed, so a bad login is reported
            // ahead of a bad parameter.
            clientEos(client, pswd, connection);
            // A missing recursive parameter means false, so only one level is listed.
            boolean needRecursive = parseBooleanCanNull("recursive", recursive, false);
            // A null folder lists the files root.
            return FilesCore.loadFolders(folder, regex, needRecursive);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }

    @GET
    @Path("files")
    @Produces(MediaType.APPLICATION_XML)
    public List<FolderFile> files(
            @QueryParam("client") String client,
            @QueryParam("pswd") String pswd,
            @QueryParam("folder") String folder,
            @QueryParam("regex") String regex,  // if NULL no filter
            @QueryParam("modifiedFrom") String modifiedFrom  // if NULL no filter
    ) throws WebApplicationException {
        SqlConnection connection = null;
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // A missing modifiedFrom gives null, which turns off the time filter.
            Date datetime = parseDateTimeCanNull("modifiedFrom", modifiedFrom);
            return FilesCore.loadFiles(folder, regex, datetime);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }

    @GET
    @Path("download")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download(
            @QueryParam("client") String client,
            @QueryParam("pswd") String pswd,
            @QueryParam("folder") String folder,
            @QueryParam("file") String file
    ) throws WebApplicationException {
        SqlConnection connection = null;
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // Unlike the listings, download requires both folder and file.
            stringNotNull("folder", folder);
            stringNotNull("file", file);
            File f = FilesCore.getFile(folder, file);
            // The file's own name is passed as the download name.
            return sendFile(f, f.getName());
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }

    @POST
    @Path("upload")
    @Produces(MediaType.APPLICATION_XML)
    public Success upload(
            @QueryParam("client") String client,
            @QueryParam("pswd") String pswd,
            @QueryParam("folder") String folder,
            @QueryParam("file") String file,
            @QueryParam("bytes") String bytes,
            InputStream inputStream
    ) throws WebApplicationException {
        SqlConnection connection = null;
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            stringNotNull("folder", folder);
            stringNotNull("file", file);
            // bytes is required and must parse as a long; it is passed to FileUtils.uploadFile
            // together with the body stream.
            long b = parseLongNotNull("bytes", bytes);
            FilesCore.upload(folder, file, b, inputStream);
            return Success.SUCESS;
        } catch (Throwable e) {
            // Only on failure is the request body passed to clearAndCloseInputStreamSafe, and this
            // happens before the error response is built.
            clearAndCloseInputStreamSafe(inputStream);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }


}
