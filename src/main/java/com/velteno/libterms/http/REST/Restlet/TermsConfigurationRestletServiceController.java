/*
 * Downloads a terms configuration over Restlet by building a positional GET path from the request
 * parameters, setting one Accept-Language preference, and converting the JSON response into a
 * TermsConfig. The constructor does all request setup, so downloadConfiguration only performs the
 * GET, checks the result and releases the resource.
 */
package com.velteno.libterms.http.REST.Restlet;

import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.http.TermsConfigurationDownloadResult;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ClientInfo;
import org.restlet.data.Language;
import org.restlet.data.Preference;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * The Restlet-specific implementation of the TermsConfigurationRESTService interface.
 * 
 * This class takes request parameters typically required by the service, to query for downloading
 * some appropriate terms, and uses Restlet to perform that task.
 * 
 */
public final class TermsConfigurationRestletServiceController implements TermsConfigurationRESTService
{
    private final TermsConfigurationRequestParameters requestParameters;
    /**
     * Built from parameters.endpoint; the constructor appends path segments to it, so each
     * instance describes one fully formed request.
     */
    private final ClientResource clientResource;

    public TermsConfigurationRestletServiceController(
            final TermsConfigurationRequestParameters parameters)
    {
        this(parameters, new ClientResource(parameters.endpoint));
    }

    private TermsConfigurationRestletServiceController(
            final TermsConfigurationRequestParameters parameters, final ClientResource resource)
    {
        requestParameters = parameters;
        // Runs on every construction, but reconfigures the engine only while it still has several
        // clients or converters registered.
        RestletConfig.initialiseRestlet();
        clientResource = resource;
        // A null currentVersion, preCOPPA or ageWhenAccepted makes toString throw
        // NullPointerException, so construction fails.
        addRequestSegments();
        setAcceptLanguageHeader();
    }

    private void addRequestSegments()
    {
        //A GET request string is composed as follows:
        //
        // /getLatest/$countryCode/$version/$sdkVersion/$appId/$platform/$preCOPPA/$ageWhenAccepted/$complianceLevel
        clientResource.addSegment("getLatest");
        clientResource.addSegment(requestParameters.countryCode);
        clientResource.addSegment(requestParameters.currentVersion.toString());
        clientResource.addSegment(requestParameters.sdkVersion);
        clientResource.addSegment(requestParameters.appId);
        clientResource.addSegment("Android");
        clientResource.addSegment(requestParameters.preCOPPA.toString());
        clientResource.addSegment(requestParameters.ageWhenAccepted.toString());
        clientResource.addSegment(requestParameters.complianceLevelString);
    }

    private void setAcceptLanguageHeader()
    {
        try
        {
            final ClientInfo clientInfo = clientResource.getClientInfo();
            final List<Preference<Language>> languages = new ArrayList<Preference<Language>>(1);
            final Language language = new Language(requestParameters.acceptLanguage);
            languages.add(new Preference<Language>(language));
            clientInfo.setAcceptedLanguages(languages);
            TermsLog.d(TermsConfigurationRestletServiceController.class.getSimpleName(),
                    "Device language for HTTP 'accept-language' Header: "
                            + requestParameters.acceptLanguage);
        }
        catch (final Throwable t)
        {
            // The failure is logged and swallowed; the request still goes out, just without the
            // Accept-Language preference.
            TermsLog.e(TermsConfigurationRestletServiceController.class.getSimpleName(),
                    "Failed to set accept-language header");
        }
    }

    @Override
    public TermsConfigurationDownloadResult downloadConfiguration()
    {
        try
        {
            // Performs the GET and converts the body to TermsConfig through the registered
            // converters, which after RestletConfig is the Gson converter alone.
            final TermsConfig config = clientResource.get(TermsConfig.class);
            if (config == null)
            {
                // IllegalStateException is not a ResourceException, so it skips the catch below
                // and reaches the caller unlogged, after the finally block runs.
                throw new IllegalStateException(
                        "Failed to convert downloaded config data to JSON representation");
            }
            TermsLog.d(TermsConfigurationRestletServiceController.class.getSimpleName(),
                    "Data: " + config);
            return new TermsConfigurationDownloadResult(config, false);
        }
        catch (final ResourceException e)
        {
            TermsLog.e(TermsConfigurationRestletServiceController.class.getSimpleName(),
                    "Failed to download terms: " + e);
            // Rethrowing leaves handling of error statuses to the caller.
            throw e;
        }
        finally
        {
            // Runs on success and on every exception path, releasing the resources held by the
            // client resource.
            clientResource.release();
        }
    }
}
