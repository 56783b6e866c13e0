/*
 * Wraps the users endpoints of the remote API: each public method builds a loopj RequestParams
 * from its arguments, posts it to one of the fixed paths below through the shared ApiClient
 * singleton, and passes an anonymous ApiResponseHandler that turns the decoded response map into
 * typed calls on the caller's UsersResponseHandler. Every adapter checks in the same order: a
 * non-empty errors list wins and is forwarded as an array of message texts, then the expected
 * payload shape is checked, falling back to Base.getApiError() when it is missing, and only then
 * is the data converted into User, Section, BaseField, string or boolean results. A single entry
 * in a payload that fails to convert is usually reported through Base.reportCrash and skipped, so
 * it does not abort the whole response. Every override ends by calling the superclass method with
 * the same arguments, after the caller's handler has already been notified.
 */
package com.tordefen.datingpro.modules.users.api;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.fieldeditor.BaseField;
import com.tordefen.application.fieldeditor.FieldFabric;
import com.tordefen.application.fieldeditor.Section;
import com.tordefen.application.models.Language;
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.media.models.Media;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.User;
import com.tordefen.datingpro.modules.users.models.UserType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UsersApiClient
{
	private static final String ERROR_API_GID = "USERS_API";

	//Defaults
	private static final int pageDefault = 1,
			perPageDefault = 12;

	//Methods
	private static final String registerMethod = "users/registration",
			logoutMethod = "users/logout",
			profileMethod = "users/profile",
			getMapMethod = "users/getMap",
			saveMethod = "users/save",
			viewMethod = "users/view",
			searchMethod = "users/search",
			settingsMethod = "users/settings",
			activateUserActivateInSearchMethod = "users/activate_user_activate_in_search",
			availableUserActivateInSearchMethod = "users/available_user_activate_in_search",
			confirmMethod = "users/confirm";

	//Singleton
	private static UsersApiClient instance = null;

	/**
	 * Lazily creates the one shared client; the method is synchronized so two threads racing on
	 * the first call cannot each build an instance.
	 */
	static public synchronized UsersApiClient getInstance()
	{
		if(instance == null)
		{
			instance = new UsersApiClient();
		}
		return instance;
	}

	/**
	 * getUser
	 *
	 * @param userId
	 * @param handler
	 */
	public void getUser(int userId, final ApiResponseHandler handler)
	{
		// Sends the id under the key user_id to the getMap path and hands the caller's raw
		// ApiResponseHandler straight to ApiClient, so the caller receives the undecoded response
		// map rather than a User; the overload below uses the view path, the key id and a decoding
		// adapter instead.
		RequestParams params = new RequestParams();

		params.put("user_id", userId);

		ApiClient.getInstance().post(getMapMethod, params, handler);
	}

	/**
	 * getUser
	 *
	 * @param userId
	 * @param handler
	 */
	public void getUser(int userId, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		params.put("id", userId);

		// The adapter reports through exactly one outcome per response: the errors list, the
		// generic API error, an empty failure for a missing or unloaded user, or the two success
		// calls with the user and its sections.
		ApiClient.getInstance().post(viewMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				// A non-empty errors list takes priority over any data that came with it: the
				// texts are collected in order, so two server errors become a two-element String
				// array passed to onFailure.
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("data") || data.get("data") == null || !(data.get("data") instanceof LinkedTreeMap))
				{
					// Reached when data is absent, null or not a LinkedTreeMap, the type Gson
					// produces for JSON objects when decoding into Object; the caller then gets
					// the generic API error from Base.
					handler.onFailure(Base.getApiError());
				}
				else
				{
					Map<String, Object> sections = null;
					User user = null;
					Map<String, Object> full_data = null;
					ArrayList<Section> sections_list = null;

					try
					{
						full_data = (Map<String, Object>)data.get("data");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					// If the cast above threw, an empty map stands in so the lookups below do not
					// hit null; that path then ends in the missing-user failure.
					if(full_data == null)
					{
						full_data = new LinkedTreeMap<String, Object>();
					}

					// The user object is required; without it the failure carries an empty message
					// array rather than the generic API error, so callers see no text for this
					// case.
					if(!full_data.containsKey("user") || full_data.get("user") == null || !(full_data.get("user") instanceof LinkedTreeMap))
					{
						handler.onFailure(new String[0]);
					}
					else
					{
						user = new User();
						// load may throw partway through; the exception is reported and the id
						// check below decides whether the partly filled user is usable.
						try
						{
							user.load((Map<String, Object>)full_data.get("user"));
						} catch(Exception e)
						{
							Base.reportCrash(e);
						}

						// An id of 0 after loading is treated as a failed load and reported as a
						// failure with an empty message array, whether the server sent no id or
						// load stopped before setting it.
						if(user.getId() == 0)
						{
							handler.onFailure(new String[0]);
						}
						else
						{
							// Sections are optional: when they are missing, null or not an object,
							// an empty map is used and the user is still delivered with an empty
							// section array.
							if(full_data.containsKey("sections") && full_data.get("sections") != null && (full_data.get("sections") instanceof LinkedTreeMap))
							{
								try
								{
									sections = (Map<String, Object>)full_data.get("sections");
								} catch(Exception e)
								{
									Base.reportCrash(e);
								}
							}
							if(sections == null)
							{
								sections = new LinkedTreeMap<String, Object>();
							}

							sections_list = new ArrayList<Section>();
							// Only the values of the sections map are loaded; the keys are
							// ignored. Gson's LinkedTreeMap keeps the JSON's key order, so the
							// resulting array follows the order the server sent.
							for(Map.Entry<String, Object> section : sections.entrySet())
							{
								try
								{
									// A section value that is not a map or fails in Section.load
									// is reported and dropped, so the array can be shorter than
									// the sections object; e.g. three sections with one bad entry
									// yield two.
									sections_list.add((new Section()).load((Map<String, Object>)section.getValue()));
								} catch(Exception e)
								{
									Base.reportCrash(e);
								}
							}

							// The sections map is the same object held inside the response data,
							// so clearing it also empties it for super.onSuccess.
							sections.clear();

							// Both success overloads are called, the user-only one first and then
							// the one with sections, so a handler may override whichever it needs.
							handler.onSuccess(user);

							handler.onSuccess(user, sections_list.toArray(new Section[sections_list.size()]));

							sections_list.clear();
						}
					}

					// Empties the nested data map before the superclass callback, which therefore
					// receives a data map whose data entry has no content left.
					if(full_data != null)
					{
						full_data.clear();
					}
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				// On a failed request the error texts are forwarded the same way as in the errors
				// branch; an empty errors list still produces a call, with an empty array.
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * getUsers
	 *
	 * @param handler
	 */
	public void getUsers(final UsersResponseHandler handler)
	{
		// Defaults to no filters, page 1 and 12 items per page.
		getUsers(new HashMap<String, String>(), pageDefault, perPageDefault, handler);
	}

	/**
	 * getUsers
	 *
	 * @param page
	 * @param handler
	 */
	public void getUsers(int page, final UsersResponseHandler handler)
	{
		// Same request with a caller-chosen page; the default page size of 12 and empty filters
		// still apply.
		getUsers(new HashMap<String, String>(), page, perPageDefault, handler);
	}

	/**
	 * getUsers
	 *
	 * @param filters
	 * @param page
	 * @param handler
	 */
	public void getUsers(HashMap<String, String> filters, int page, final UsersResponseHandler handler)
	{
		// Keeps the default page size of 12 while passing the caller's filters and page through.
		getUsers(filters, page, perPageDefault, handler);
	}

	/**
	 * getUsers
	 *
	 * @param filters
	 * @param page
	 * @param itemsOnPage
	 * @param handler
	 */
	public void getUsers(HashMap<String, String> filters, int page, int itemsOnPage, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		// Filters are copied first, so a filter named page or items_on_page is replaced by the
		// values put below, since RequestParams keeps one value per plain key.
		for(Map.Entry<String, String> filter : filters.entrySet())
		{
			params.put(filter.getKey(), filter.getValue());
		}

		// The page and page size are sent as given; no range check is made here.
		params.put("page", page);
		params.put("items_on_page", itemsOnPage);

		ApiClient.getInstance().post(searchMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("data") || data.get("data") == null || !(data.get("data") instanceof LinkedTreeMap))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					ArrayList<User> users = null;
					ArrayList<Map<String, Object>> users_data = null;
					int total = 0;
					Map<String, Object> full_data = null;
					Map<String, Object> page_data = null;

					try
					{
						full_data = (Map<String, Object>)data.get("data");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					if(full_data == null)
					{
						full_data = new LinkedTreeMap<String, Object>();
					}

					// total stays 0 unless page_data is an object with a total_rows entry that
					// Utils.toInt converts without throwing.
					if(full_data.containsKey("page_data") && full_data.get("page_data") != null && (full_data.get("page_data") instanceof LinkedTreeMap))
					{
						try
						{
							page_data = (Map<String, Object>)full_data.get("page_data");
						} catch(Exception e)
						{
							Base.reportCrash(e);
						}
						if(page_data == null)
						{
							page_data = new LinkedTreeMap<String, Object>();
						}

						if(page_data.containsKey("total_rows"))
						{
							try
							{
								total = Utils.toInt(page_data.get("total_rows"));
							} catch(Exception e)
							{
								Base.reportCrash(e);
							}
						}
					}

					// A total of 0 short-circuits to empty results even if a users list was sent;
					// e.g. a response without page_data gives new User[0] to both overloads and a
					// count of 0 to the second.
					if(total == 0)
					{
						handler.onSuccess(new User[0]);

						handler.onSuccess(new User[0], 0);
					}
					else
					{
						// users must be a JSON array, which Gson decodes into an ArrayList;
						// anything else leaves users_data null and an empty list is used.
						if(full_data.containsKey("users") && full_data.get("users") != null && (full_data.get("users") instanceof ArrayList))
						{
							try
							{
								users_data = (ArrayList<Map<String, Object>>)full_data.get("users");
							} catch(Exception e)
							{
								Base.reportCrash(e);
							}
						}
						if(users_data == null)
						{
							users_data = new ArrayList<Map<String, Object>>();
						}

						users = new ArrayList<User>();
						// Each entry that fails to load is reported and skipped, so the array can
						// be shorter than the server list while total still reports the server's
						// count; e.g. 12 entries with one bad one give 11 users and a total of,
						// say, 40.
						for(Map<String, Object> user_data : users_data)
						{
							User user = new User();
							try
							{
								users.add(user.load(user_data));
							} catch(Exception e)
							{
								Base.reportCrash(e);
							}
						}

						users_data.clear();

						// Two separate arrays are built, one per overload, so the two handler
						// calls do not share the same array; the first call gets only the users,
						// the second also gets total.
						handler.onSuccess(users.toArray(new User[users.size()]));

						handler.onSuccess(users.toArray(new User[users.size()]), total);

						users.clear();
					}

					if(full_data != null)
					{
						full_data.clear();
					}
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * save
	 *
	 * @param user
	 * @param handler
	 */
	public void save(User user, final UsersResponseHandler handler)
	{
		// Only fields that carry a value are sent, so the server receives a partial update of the
		// personal section built from the user's current getters.
		RequestParams params = new RequestParams();
		int id = user.getId();
		UserType looking_for = user.getLookingFor();
		String nickname = user.getNickname();
		String fname = user.getFirstName();
		String sname = user.getSurname();
		int age_min = user.getAgeMin();
		int age_max = user.getAgeMax();
		String country_code = user.getCountryCode();
		int id_region = user.getRegionId();
		int id_city = user.getCityId();
		Boolean logo_delete = user.getIconDelete();
		// getIcon() must return a non-null object here because getImage() is called on it
		// unconditionally; the bitmap itself may be null.
		Bitmap logo = user.getIcon().getImage();

		// The section is fixed to personal; saveSection posts to the same save path with a
		// caller-chosen section and field list.
		params.put("section", "personal");

		// An id of 0 or below omits the id field entirely.
		if(id > 0)
		{
			params.put("id", id);
		}

		// Strings for looking_user_type, nickname and id_country are sent only when non-null and
		// non-empty, while fname and sname are sent whenever they are non-null, even when empty.
		if(looking_for != null && !looking_for.getCode().isEmpty())
		{
			params.put("looking_user_type", looking_for.getCode());
		}

		if(nickname != null && !nickname.isEmpty())
		{
			params.put("nickname", nickname);
		}

		if(fname != null)
		{
			params.put("fname", fname);
		}

		if(sname != null)
		{
			params.put("sname", sname);
		}

		// Numeric fields treat 0 or below as not set; e.g. age_min 0 with age_max 30 sends only
		// age_max=30, and the same rule applies to the region and city ids.
		if(age_min > 0)
		{
			params.put("age_min", age_min);
		}

		if(age_max > 0)
		{
			params.put("age_max", age_max);
		}

		if(country_code != null && !country_code.isEmpty())
		{
			params.put("id_country", country_code);
		}

		if(id_region > 0)
		{
			params.put("id_region", id_region);
		}

		if(id_city > 0)
		{
			params.put("id_city", id_city);
		}

		// getIconDelete returns a Boolean that is unboxed here, so it must not be null for this
		// method to proceed.
		if(logo_delete)
		{
			params.put("user_icon_delete", "1");
		}

		// The upload needs a bitmap, no pending deletion and needSaveUserLogo, so a deletion
		// request wins when both are set. The bitmap is PNG-encoded by Media.asByteArray and
		// attached as a file part named image.png.
		if(logo != null && !logo_delete && user.needSaveUserLogo)
		{
			params.put("user_icon", Media.asByteArray(logo, Bitmap.CompressFormat.PNG), "image.png", "image/png");
		}

		ApiClient.getInstance().post(saveMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else
				{
					// Success carries no data; nothing from the response body is read once the
					// errors list is empty.
					handler.onSuccess();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * register
	 *
	 * @param fields
	 * @param handler
	 */
	public void register(HashMap<String, String> fields, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		// Every form field is copied as given, then repassword is set to the password entry, so
		// callers supply the password only once.
		for(Map.Entry<String, String> field : fields.entrySet())
		{
			params.put(field.getKey(), field.getValue());
		}
		params.put("repassword", fields.get("password"));

		ApiClient.getInstance().post(registerMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("code"))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					// The code is converted with Utils.toString and passed as the first success
					// argument together with any server messages.
					String code = Utils.toString(data.get("code"));

					ArrayList<String> messages = new ArrayList<String>();
					// messages is optional: when it is absent, null or not a list, the empty list
					// created above stays and the success call gets an empty array.
					if(data.containsKey("messages") && data.get("messages") != null && data.get("messages") instanceof ArrayList)
					{
						try
						{
							messages = (ArrayList<String>)data.get("messages");
						} catch(Exception e)
						{
							Base.reportCrash(e);
						}
					}

					handler.onSuccess(code, messages.toArray(new String[messages.size()]));

					messages.clear();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * login
	 *
	 * @param login
	 * @param password
	 * @param handler
	 */
	public void login(String login, String password, final UsersResponseHandler handler)
	{
		// Uses ApiClient.requestToken instead of a post path; the credentials go straight to it
		// and the response body is not turned into user data here.
		ApiClient.getInstance().requestToken(login, password, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else
				{
					handler.onSuccess();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}

			// Among the adapters in this class only login overrides onFinish, so handler.onFinish
			// is forwarded for login requests alone, before the superclass's own onFinish.
			@Override
			public void onFinish()
			{
				handler.onFinish();

				super.onFinish();
			}
		});
	}

	/**
	 * logout
	 *
	 * @param handler
	 */
	public void logout(final UsersResponseHandler handler)
	{
		// Logout sends an empty parameter set; whatever identifies the session is left to
		// ApiClient.
		RequestParams params = new RequestParams();

		ApiClient.getInstance().post(logoutMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else
				{
					// ApiClient.resetLogins runs only on an error-free response and before
					// handler.onSuccess, so the handler sees the reset already done; a failed
					// request leaves it uncalled.
					ApiClient.resetLogins();

					handler.onSuccess();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * changeEmail
	 *
	 * @param email
	 * @param handler
	 */
	public void changeEmail(String email, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		params.put("email", email);
		// contact_save is sent as true alongside the email; changePassword posts to the same
		// settings path with password_save instead.
		params.put("contact_save", true);

		ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("messages") || data.get("messages") == null || !(data.get("messages") instanceof ArrayList))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					ArrayList<String> messages = null;

					try
					{
						messages = (ArrayList<String>)data.get("messages");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					if(messages == null)
					{
						messages = new ArrayList<String>();
					}

					// The server messages are the only result of a successful change and are
					// passed as a String array in their original order.
					handler.onSuccess(messages.toArray(new String[messages.size()]));

					messages.clear();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * changePassword
	 *
	 * @param password
	 * @param repassword
	 * @param handler
	 */
	public void changePassword(String password, String repassword, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		// The two values are sent as given; no comparison between password and repassword is made
		// in this method.
		params.put("password", password);
		params.put("repassword", repassword);
		params.put("password_save", true);

		ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("messages") || data.get("messages") == null || !(data.get("messages") instanceof ArrayList))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					ArrayList<String> messages = null;

					try
					{
						messages = (ArrayList<String>)data.get("messages");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					if(messages == null)
					{
						messages = new ArrayList<String>();
					}

					handler.onSuccess(messages.toArray(new String[messages.size()]));

					messages.clear();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * confirm
	 *
	 * @param code
	 * @param handler
	 */
	public void confirm(String code, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		// The confirmation code is posted unchanged; success is the list of server messages,
		// handled the same way as the settings calls.
		params.put("code", code);

		ApiClient.getInstance().post(confirmMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
				}
				else if(!data.containsKey("messages") || data.get("messages") == null || !(data.get("messages") instanceof ArrayList))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					ArrayList<String> messages = null;

					try
					{
						messages = (ArrayList<String>)data.get("messages");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					if(messages == null)
					{
						messages = new ArrayList<String>();
					}

					handler.onSuccess(messages.toArray(new String[messages.size()]));

					messages.clear();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * getSection
	 *
	 * @param section
	 * @param handler
	 */
	public void getSection(String section, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		// The user id comes from the stored user data in Settings and the language id from
		// Language; both get calls are made unconditionally, so that data must already be loaded.
		params.put("id", Utils.toInt(Settings.getInstance().getUserData().get("id")));
		params.put("section", section);
		params.put("lang_id", Utils.toInt(Language.getInstance().get().get("id")));

		ApiClient.getInstance().post(profileMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("data") || data.get("data") == null || !(data.get("data") instanceof LinkedTreeMap))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					Map<String, Object> tempdata = null;
					Map<String, Object> fields_data = null;
					ArrayList<BaseField> fields = null;

					try
					{
						tempdata = (Map<String, Object>)data.get("data");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					if(tempdata == null)
					{
						tempdata = new LinkedTreeMap<String, Object>();
					}

					// fields_data is required; its absence fails with the generic API error,
					// unlike the optional sections in getUser.
					if(!tempdata.containsKey("fields_data") || tempdata.get("fields_data") == null || !(tempdata.get("fields_data") instanceof LinkedTreeMap))
					{
						handler.onFailure(Base.getApiError());
					}
					else
					{
						try
						{
							fields_data = (Map<String, Object>)tempdata.get("fields_data");
						} catch(Exception e)
						{
							Base.reportCrash(e);
						}
						if(fields_data == null)
						{
							fields_data = new LinkedTreeMap<String, Object>();
						}

						fields = new ArrayList<BaseField>();
						// Each value is turned into a typed field by FieldFabric.loadField; keys
						// are ignored, and a value that fails to load is reported and skipped, so
						// the array can be shorter than the server map.
						for(Map.Entry<String, Object> field : fields_data.entrySet())
						{
							try
							{
								fields.add(FieldFabric.loadField((Map<String, Object>)field.getValue()));
							} catch(Exception e)
							{
								Base.reportCrash(e);
							}
						}

						// Clearing both maps empties the structures inside the response data
						// before the superclass callback runs.
						fields_data.clear();

						handler.onSuccess(fields.toArray(new BaseField[fields.size()]));

						fields.clear();
					}

					if(tempdata != null)
					{
						tempdata.clear();
					}
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * saveSection
	 *
	 * @param id
	 * @param section
	 * @param fields
	 * @param handler
	 */
	public void saveSection(int id, String section, BaseField[] fields, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		params.put("section", section);

		// An id of 0 or below is left out, so the save is sent without an id field.
		if(id > 0)
		{
			params.put("id", id);
		}

		// Each field adds one parameter keyed by getField with its getCodeValue; because these are
		// added last, a repeated key or a field named section or id replaces the value set
		// earlier.
		for(BaseField field : fields)
		{
			params.put(field.getField(), field.getCodeValue());
		}

		ApiClient.getInstance().post(saveMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else
				{
					// As in save, success carries no payload and the response body is ignored once
					// no errors were reported.
					handler.onSuccess();
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * availableUserActivateInSearch
	 *
	 * @param handler
	 */
	public void availableUserActivateInSearch(final UsersResponseHandler handler)
	{
		// The request has no parameters; the answer depends only on the server-side state for the
		// current login.
		RequestParams params = new RequestParams();

		ApiClient.getInstance().post(availableUserActivateInSearchMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("data") || data.get("data") == null || !(data.get("data") instanceof LinkedTreeMap))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					Map<String, Object> full_data = null;

					try
					{
						full_data = (Map<String, Object>)data.get("data");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					if(full_data == null)
					{
						full_data = new LinkedTreeMap<String, Object>();
					}

					// Both keys must be present, otherwise the generic API error is sent. The
					// result is true only when content_buy_block converts to true and available to
					// false; e.g. true and false gives true, while true and true gives false.
					if(full_data.containsKey("content_buy_block") && full_data.containsKey("available"))
					{
						handler.onSuccess(Utils.toBoolean(full_data.get("content_buy_block")) && !Utils.toBoolean(full_data.get("available")));
					}
					else
					{
						handler.onFailure(Base.getApiError());
					}
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}

	/**
	 * activateUserActivateInSearch
	 *
	 * @param handler
	 */
	public void activateUserActivateInSearch(final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();

		// Posts to the activate path but decodes the response exactly like
		// availableUserActivateInSearch, returning the same boolean built from content_buy_block
		// and available.
		ApiClient.getInstance().post(activateUserActivateInSearchMethod, params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				if(!errors.isEmpty())
				{
					ArrayList<String> error_messages = new ArrayList<String>();

					for(ApiMessage message : errors)
					{
						error_messages.add(message.getText());
					}

					handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

					error_messages.clear();
				}
				else if(!data.containsKey("data") || data.get("data") == null || !(data.get("data") instanceof LinkedTreeMap))
				{
					handler.onFailure(Base.getApiError());
				}
				else
				{
					Map<String, Object> full_data = null;

					try
					{
						full_data = (Map<String, Object>)data.get("data");
					} catch(Exception e)
					{
						Base.reportCrash(e);
					}
					if(full_data == null)
					{
						full_data = new LinkedTreeMap<String, Object>();
					}

					// The same two keys are required here; a response carrying only one of them is
					// reported with the generic API error rather than a boolean.
					if(full_data.containsKey("content_buy_block") && full_data.containsKey("available"))
					{
						handler.onSuccess(Utils.toBoolean(full_data.get("content_buy_block")) && !Utils.toBoolean(full_data.get("available")));
					}
					else
					{
						handler.onFailure(Base.getApiError());
					}
				}

				super.onSuccess(data, errors, warnings);
			}

			@Override
			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings)
			{
				ArrayList<String> error_messages = new ArrayList<String>();

				for(ApiMessage message : errors)
				{
					error_messages.add(message.getText());
				}

				handler.onFailure(error_messages.toArray(new String[0]));

				super.onFailure(data, errors, warnings);
			}
		});
	}
}
