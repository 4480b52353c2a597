select rp.app_request_id
from rp_app_req_plugin rp
where rp.app_request_id = :requestId
    and rp.plugin_name = :pluginName
