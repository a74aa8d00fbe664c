/*
 * Sets up Velocity once and finds Velocity templates and screens under a per-application template
 * directory. The first construction reads ContextPath, takes its parent as the resource loader
 * root, starts the Velocity runtime unless a JVM-wide system property says it already ran, then
 * stores the application's relative template path. getTemplate loads the name plus ".vm" from that
 * path through the runtime, and getScreen checks that such a file exists on disk; both reject
 * names that climb above the base with "..". getInstance keeps one shared driver.
 */
package jp.co.welrono.i3.ui;

import java.io.File;
import java.util.StringTokenizer;

import jp.co.welrono.i3.config.ConfigManagerIfc;
import jp.co.welrono.i3.util.I3VelocityLogSystem;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.Runtime;

public class VelocityTemplateDriver implements ScreenLocatorIfc   {

    static Category log = Category.getInstance (VelocityTemplateDriver.class.getName ());

    private ConfigManagerIfc config = null;

    private static final String TEMPLATE_PATH_KEY = "velocity.template.path";

    /**
     * Per loaded class; the system property checked below guards the Velocity start across the
     * whole JVM.
     */
    private static boolean initialized = false;

    private static String templatePath = ".";

    private static String appsPath = ".";    

    private static VelocityTemplateDriver instance = null;

    public VelocityTemplateDriver ()   {

        synchronized (VelocityTemplateDriver.class)   {

            if (! initialized)   {

                config = ConfigManager.getInstance ();

                // Example with '/' separators: ContextPath "/srv/apps/shop" gives appsPath
                // "/srv/apps"; templatePath holds the full path only until it is replaced below.
                templatePath = config.getString ("ContextPath", ".");
                
                File templateFile = new File (templatePath);
                
                appsPath = templateFile.getParent ();
                
                if (System.getProperty ("mast.velocity.initialized") == null)   {

                    String loaderPath = null;
                    String globalPath = config.getString ("velocity.template.global.path", null);
                    if (globalPath != null)   {
                        // The file loader accepts a comma-separated list, so the global path is
                        // searched after appsPath.
                        loaderPath = appsPath + "," + globalPath;
                    }
                    else   {                        
                        loaderPath = appsPath;
                    }
                    Velocity.setProperty ("file.resource.loader.path", loaderPath);                    
                    Velocity.setProperty ("file.resource.loader.cache", Boolean.TRUE);
                    Velocity.setProperty ("runtime.log.logsystem.class", I3VelocityLogSystem.class.getName ());

                    Object[] args = {
                        "template path",
                        loaderPath
                    };
                    log.l7dlog (Priority.INFO, "value_set_to", args, null);

                    try   {
                        Velocity.init ();
                    }
                    catch (Exception e)   {
                        Object[] args2 = {
                            "Could not intialize VelocityEngine",
                        };
                        log.l7dlog (Priority.ERROR, "exception_with_message", args2, e);
                    }

                    // Set even when init failed, so no later construction retries the start.
                    System.setProperty ("mast.velocity.initialized", "t");
                }

                // 個別テンプレートのパス名を設定
                templatePath = config.getString (TEMPLATE_PATH_KEY, "");
                // Continuing the example with velocity.template.path "tmpl", templatePath becomes
                // "shop/tmpl/"; with no setting it is "shop/". It is relative to appsPath, the
                // loader root.
                if (templatePath.equals (""))   {
                    templatePath = templateFile.getName () + File.separator;
                }
                else   {
                    templatePath = templateFile.getName () + File.separator + templatePath + File.separator;
                }

                initialized = true;
            }
        }
    }

    /**
     * Relative path such as "shop/tmpl/"; before the first construction it is ".".
     */
    public static String getTemplatePath ()   {
        return templatePath;
    }

    /**
     * Resolves e.g. "admin/list" to "shop/tmpl/admin/list.vm" in the runtime; a missing template
     * returns null quietly, while parse and other errors are logged and also return null.
     */
    public Template getTemplate (String name)   {
        if (! staysInsideBase (name))   {
            return null;
        }
        String template = templatePath + name + ".vm";
        Template vmTemplate = null;
        try   {
            vmTemplate = Runtime.getTemplate (template);
        }
        catch (ResourceNotFoundException e)   {}
        catch (ParseErrorException e)   {
            log.l7dlog (Priority.ERROR, "exception", e);
        }
        catch (Exception e)   {
            log.l7dlog (Priority.ERROR, "exception", e);
        }

        if (vmTemplate != null)   {
            log.debug (template);
        }
        return vmTemplate;
    }

    /**
     * Same as getTemplate(String) but reads the file in the given encoding.
     */
    public Template getTemplate (String name, String encoding)   {
        if (! staysInsideBase (name))   {
            return null;
        }
        String template = templatePath + name + ".vm";
        Template vmTemplate = null;
        try   {
            vmTemplate = Runtime.getTemplate (template, encoding);
        }
        catch (ResourceNotFoundException e)   {}
        catch (ParseErrorException e)   {
            log.l7dlog (Priority.ERROR, "exception", e);
        }
        catch (Exception e)   {
            log.l7dlog (Priority.ERROR, "exception", e);
        }

        if (vmTemplate != null)   {
            log.debug (template);
        }
        return vmTemplate;
    }

    //-------- ScreenLocatorIfc Methods --------

    public Screen getScreen (String screenName)   {
        if (! staysInsideBase (screenName))   {
            return null;
        }
        // Checks the disk directly under appsPath, e.g. "/srv/apps/shop/tmpl/admin/list.vm"; a
        // fresh VelocityScreen is returned when it exists, and null lets ScreenLoader try the next
        // locator.
        File file = new File (appsPath + File.separator + templatePath, screenName + ".vm");

        VelocityScreen screen = null;
        if (file.exists ())   {
            screen = new VelocityScreen ();
        }
        return screen;
    }

    public String getDefaultExtension ()   {
        return "vm";
    }

    /**
     * Splits on both '/' and '\' and tracks depth: a name segment adds one, ".." removes one, "."
     * is ignored. "a/../../b" goes 1, 0, -1 and is refused; "a/./b/.." ends at 1 and passes. Null
     * is refused; an empty name passes.
     */
    private static boolean staysInsideBase (String name)   {
        if (name == null)   {
            return false;
        }
        int depth = 0;
        StringTokenizer st = new StringTokenizer (name, "/\\");
        while (st.hasMoreTokens ())   {
            String segment = st.nextToken ();
            if (segment.equals (".."))   {
                depth--;
                if (depth < 0)   {
                    return false;
                }
            }
            else if (! segment.equals ("."))   {
                depth++;
            }
        }
        return true;
    }

    public String getDefaultScreen ()   {
        return "for sake of compilation";
    }

    public static synchronized VelocityTemplateDriver getInstance ()   {
        if (instance == null)   {
            instance = new VelocityTemplateDriver ();
        }
        return instance;
    }
}
