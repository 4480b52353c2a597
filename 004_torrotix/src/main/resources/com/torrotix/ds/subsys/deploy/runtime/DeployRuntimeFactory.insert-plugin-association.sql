insert into rp_app_req_plugin (app_request_id, plugin_name)
values (:requestId, :pluginName)
