/*
 * Renders a screen by merging a Velocity template named after the screen, or by forwarding to
 * another screen. doBuild takes the template name from the RunData's screen name, then
 * buildTemplate lets a subclass fill the context through doBuildTemplate, which may call redirect
 * to switch target. Without a switch the template is merged into a string; a missing template
 * yields a 404 and null.
 */
package jp.co.welrono.i3.ui;

import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class VelocityScreen extends Screen   {

    private static Category log = Category.getInstance (VelocityScreen.class.getName ());

    private VelocityTemplateDriver driver = null;

    private String templateName = null;

    /**
     * Set only by redirect and never cleared here, so a redirect stays in force for later builds
     * on the same instance.
     */
    private String newScreenName = null;

    private RunData newRunData = null;

    public VelocityScreen ()   {
        driver = VelocityTemplateDriver.getInstance ();
    }

    protected void doBuildTemplate (RunData data, VelocityContext context)   {}

    protected String buildTemplate (RunData data)   {

        String result = null;
        Template template = null;
        VelocityContext context = new VelocityContext ();

        // Runs before the redirect check, so a redirect made inside the hook decides which branch
        // follows.
        doBuildTemplate (data, context);

        Object[] args = {
            "encoding of response",
            data.getResponse ().getCharacterEncoding ()
        };
        log.l7dlog (Priority.DEBUG, "value_of_parameter", args, null);

        // Redirecting to the screen's own template name counts as no redirect, so the template is
        // merged instead of the screen being called again.
        if (newScreenName == null || newScreenName.equals (templateName))   {
            // Templates can read the RunData as $data, plus $contextPath and $templatePath.
            context.put ("data", data);
            context.put ("contextPath", data.getRequest ().getContextPath ());
            context.put ("templatePath", VelocityTemplateDriver.getTemplatePath ());

            template = driver.getTemplate (templateName, data.getTemplateEncoding ());

            if (template == null)   {
                try   {
                    // Any exception from sendError is dropped so the method still returns null.
                    data.getResponse ().sendError (HttpServletResponse.SC_NOT_FOUND);
                }
                catch (Exception e)   {}

                return null;
            }

            Object[] args2 = {
                "template encoding",
                template.getEncoding ()
            };
            log.l7dlog (Priority.DEBUG, "value_of_parameter", args2, null);

            StringWriter writer = new StringWriter ();
            // All four catches store into one variable so a single block logs the error and
            // answers it.
            Exception failure = null;
            try   {
                // A merge error is logged and answered with a 500 and null, like a missing template.
                template.merge (context, writer);
            }
            catch (ResourceNotFoundException e)   { failure = e; }
            catch (ParseErrorException e)   { failure = e; }
            catch (MethodInvocationException e)   { failure = e; }
            catch (Exception e)   { failure = e; }

            if (failure != null)   {
                log.l7dlog (Priority.ERROR, "exception", failure);
                try   {
                    data.getResponse ().sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                catch (Exception e)   {}

                return null;
            }

            result = writer.toString ();
        }
        else   {
            // The target screen gets the RunData passed to redirect, or the current one when that
            // was null.
            if (newRunData != null)   {
                data = newRunData;
            }
            result = callScreen (newScreenName, data);
        }

        return result;
    }

    protected String doBuild (RunData data)   {
        templateName = data.getScreenName ();
        return buildTemplate (data);
    }

    protected void redirect (String newScreenName, RunData newRunData)   {
        this.newScreenName = newScreenName;
        this.newRunData = newRunData;
    }
}
