/*
 * Renders FreeMarker templates to strings. Two shared configurations are built lazily by
 * createConfig with the same settings. The HTML one loads named templates from web/templates
 * relative to the working directory. The macro one parses the given file's text on every call. The
 * caller's map is the data model.
 */
package tangram.services;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

/**
 HTML pages from web/templates and SQL macros from any file, both UTF-8 and without auto-escaping.
 */
public final class FreeMarker {
    private static final String TEMPLATES_FOLDER = "web/templates";

    /**
     * Created on first use under the class lock and reused afterwards.
     */
    private static Configuration configHtml;
    private static Configuration configMacro;

    private FreeMarker() {
    }

    public static String getHtml(String name) throws Exception {
        // Pages without data get an empty, modifiable model.
        return getHtml(name, new HashMap<>());
    }

    public static String getHtml(String name, Map<String, Object> data) throws Exception {
        Template template = getConfigHtml().getTemplate(name);
        return process(template, data);
    }

    public static String getMacro(File file, Map<String, Object> data) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The absolute path becomes the template name, so it appears in template error messages.
        Template template = new Template(file.getAbsolutePath(), text, getConfigMacro());
        // Surrounding whitespace is trimmed from the generated text.
        return process(template, data).trim();
    }

    private static String process(Template template, Map<String, Object> data) throws Exception {
        StringWriter w = new StringWriter();
        template.process(data, w);
        return w.toString();
    }

    private static synchronized Configuration getConfigHtml() throws Exception {
        if (configHtml == null) {
            Configuration config = createConfig();
            // A missing folder throws here, leaving configHtml null, so the next call tries again.
            config.setDirectoryForTemplateLoading(new File(TEMPLATES_FOLDER));
            configHtml = config;
        }
        return configHtml;
    }

    private static synchronized Configuration getConfigMacro() {
        if (configMacro == null) {
            configMacro = createConfig();
        }
        return configMacro;
    }

    private static Configuration createConfig() {
        Configuration config = new Configuration(Configuration.VERSION_2_3_34);
        config.setDefaultEncoding("UTF-8");
        config.setOutputEncoding("UTF-8");
        // Names are looked up exactly as given, with no locale-suffixed variants tried first.
        config.setLocalizedLookup(false);
        config.setAutoEscapingPolicy(Configuration.DISABLE_AUTO_ESCAPING_POLICY);
        // Numbers print without grouping and with a dot, so 1234.5 becomes "1234.5", not
        // "1,234.5".
        config.setNumberFormat("computer");
        // Template errors are thrown to the caller instead of being written into the output.
        // Logging is off because the caller gets the exception.
        config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        config.setLogTemplateExceptions(false);
        return config;
    }
}
