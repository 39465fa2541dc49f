/*
 * Builds one instance of each service client in the constructor and hands out those same instances
 * through getters, while UrlHolder keeps the base URL. Several getters are aliases that return the
 * catalog client or the user client. copy makes a new locator with the same URL and a fresh set of
 * clients.
 */
package melnevex.lib.ookbeeme.service;

import java.net.URL;

import melnevex.lib.ookbeeme.service.client.ClientApi;
import melnevex.lib.ookbeeme.service.book.BookApi;
import melnevex.lib.ookbeeme.service.catalogapi.MeClientCatalogAPIService;
import melnevex.lib.ookbeeme.service.data.DataApi;
import melnevex.lib.ookbeeme.service.config.ConfigApi;
import melnevex.lib.ookbeeme.service.gcm.DeviceTokenApi;
import melnevex.lib.ookbeeme.service.libraryapi.ClientLibraryAPIService;
import melnevex.lib.ookbeeme.service.libraryapi.CollectionLibraryAPIService;
import melnevex.lib.ookbeeme.service.paymentchannel.VendorChannelService;
import melnevex.lib.ookbeeme.service.request.LibraryRequests;
import melnevex.lib.ookbeeme.service.request.WidgetRequests;
import melnevex.lib.ookbeeme.service.userapi.ApiUrls;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;
import melnevex.lib.ookbeeme.inbox.MessageRequestFactory;
import melnevex.lib.v3.app.AppConfig;

public class ServiceLocator extends UrlHolder {
	
    private static final String USER_API_PATH  = "/userapi/";
    private static final String CATALOG_API_PATH = "/catalogapi/";
	
    private ClientApi clientApi;
	private ConfigApi configApi;
	
	private UserApiFactory userApi;
	private MeClientCatalogAPIService catalogApi;
	private DeviceTokenApi deviceTokenApi;
	private WidgetRequests widgetRequests;
	private LibraryRequests libraryRequests;
	private MessageRequestFactory giftApi;
	
	private BookApi bookApi;
	private DataApi dataApi;
	private ApiUrls userInfoApi;
	private VendorChannelService fileApi;
	
	
	// Library API
	private ClientLibraryAPIService libraryApi;
	private CollectionLibraryAPIService collectionApi;


	
	/**
	 * Every client is created eagerly here; only configApi takes arguments, and its URL is read
	 * from AppConfig's service config.
	 */
	public ServiceLocator(URL url) 
	{
		super(url);
		
		// This one instance backs both getUserApi and getHoneyPointService.
		userApi = new UserApiFactory();
		clientApi = new ClientApi();
		deviceTokenApi = new DeviceTokenApi();
		catalogApi = new MeClientCatalogAPIService();
		
		configApi = new ConfigApi(AppConfig.getInstance().getServiceConfig().getConfigUrl(), "");
		
	    libraryRequests = new LibraryRequests();
	    widgetRequests = new WidgetRequests();
	    giftApi = new MessageRequestFactory();
	    libraryApi = new ClientLibraryAPIService();
	    collectionApi = new CollectionLibraryAPIService();
		bookApi = new BookApi();
		dataApi =  new DataApi();
		userInfoApi = new ApiUrls();
		fileApi = new VendorChannelService();
		
	}

	public ApiUrls getUserInfoApi() {
		return userInfoApi;
	}
	
	public DataApi getDataApi() {
		return this.dataApi;
	}
	
	/**
	 * Returns the WidgetRequests instance built in the constructor.
	 */
	public WidgetRequests getBgApi() {
		return this.widgetRequests;
	}
	
	/**
	 * Returns the LibraryRequests instance built in the constructor.
	 */
	public LibraryRequests getGraphicApi() {
		return this.libraryRequests;
	}
	
	public UserApiFactory getUserApi() {
		return userApi;
	}
	
	public BookApi getBookApi() {
		return this.bookApi;
	}
	
	public MeClientCatalogAPIService getCatalogApi() {
		return this.catalogApi;
	}
	

	/** The catalog client, under the names the store screens use for it. */
	public MeClientCatalogAPIService getCatalogService() {
		return getCatalogApi();
	}

	public MeClientCatalogAPIService getExploreService() {
		return getCatalogApi();
	}

	public MeClientCatalogAPIService getRequestService() {
		return getCatalogApi();
	}

	public MeClientCatalogAPIService getSearchService() {
		return getCatalogApi();
	}

	/** The user API, which also serves the point history. */
	public UserApiFactory getHoneyPointService() {
		return getUserApi();
	}

	public ConfigApi getConfigApi() {
		return configApi;
	}
	
	public MessageRequestFactory getGiftApi() {
		return giftApi;
	}

	/**
	 * Returns the clientApi field. The DeviceTokenApi held in deviceTokenApi is returned by
	 * getCacheApi.
	 */
	public ClientApi getHistoryApi() {
		return clientApi;
	}
	
	/**
	 * Returns the DeviceTokenApi instance built in the constructor.
	 */
	public DeviceTokenApi getCacheApi() {
		return deviceTokenApi;
	}
	
	public ClientLibraryAPIService getLibraryApi(){
		return libraryApi;
	}
	
	public CollectionLibraryAPIService getCollectionApi(){
		return collectionApi;
	}
	
	/**
	 * Returns the VendorChannelService instance built in the constructor.
	 */
	public VendorChannelService getFileApi(){
		return fileApi;
	}
	
	/**
	 * The new locator shares only the URL with this one; each client in it is a new instance,
	 * built again by the constructor.
	 */
	public ServiceLocator copy() {
	    return new ServiceLocator(getUrl());
	}
    
}
