# Stand-in for the provisioning library's logging (weaver/core/logging.rb), which no reachable
# registry serves: the level and the logger that the project's code sets, used by the stand-in's
# functions (weaver_api.rb).
require 'logger'

module Weaver
  module Core
    module Logging
      def self.set_level(level)
        @level = level
        logger.level = level
      end

      def self.set_logger(logger)
        logger.level = @level if @level
        @logger = logger
      end

      def self.logger
        @logger ||= Logger.new(nil)
      end
    end
  end
end
